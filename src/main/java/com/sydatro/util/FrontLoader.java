package com.sydatro.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * Loads specified URL classpath and delegates class loading
 * to parent for other classes.
 */
public class FrontLoader extends URLClassLoader
{
    public FrontLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    public FrontLoader(URL[] urls)
    {
        super(urls);
    }

    public FrontLoader(URL[] urls,
                       ClassLoader parent,
                       URLStreamHandlerFactory factory)
    {
        super(urls, parent, factory);
    }

    /**
     * Overrides {@link URLClassLoader#loadClass(String, boolean) }
     *
     * Try to find a cached class with this name first, then to this class 
     * loader, then finally delegate to the parent class loader.
     */
    public Class
    loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        synchronized (getClassLoadingLock(name)) {
            Class cl = findLoadedClass(name);
            if (cl == null) {
                try {
                    cl = findClass(name);
                } catch (ClassNotFoundException cnfe) {
                    cl = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(cl);
            }
            return cl;
        }
    }

    /**
     * Overrides {@link ClassLoader#getResource(String) }
     *
     * Attempts to find resource locally, then delegates to parent if not found.
     */
    public URL
    getResource(String name)
    {
        URL url = findResource(name);
        if (url == null) {
            url = super.getResource(name);
        }
        return url;
    }
}
