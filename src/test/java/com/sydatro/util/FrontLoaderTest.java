/*
 * Checks that FrontLoader hands back one Class object when two threads load the same class at
 * once. findClass is overridden to hold each thread at a two-party latch, so both threads are
 * inside the lookup together before either one defines the class.
 */
package com.sydatro.util;

import static org.junit.Assert.assertSame;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FrontLoaderTest {

    @Test
    public void twoThreadsLoadingOneClassGetTheSameClass() throws Exception {
        final CountDownLatch bothLoading = new CountDownLatch(2);
        // The loader's only URL is the code location that holds StringUtil, so super.findClass can
        // find that class's bytes there.
        final FrontLoader loader = new FrontLoader(
                new URL[] { StringUtil.class.getProtectionDomain().getCodeSource().getLocation() },
                getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                bothLoading.countDown();
                try {
                    // Waiting at most one second keeps the test from hanging if the loader lets
                    // only one thread into findClass at a time; that thread then goes on after the
                    // timeout.
                    bothLoading.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new ClassNotFoundException(name, e);
                }
                return super.findClass(name);
            }
        };
        Callable<Class<?>> load = () -> loader.loadClass(StringUtil.class.getName());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<Class<?>> first = pool.submit(load);
            Future<Class<?>> second = pool.submit(load);
            // assertSame fails if each thread ended up with its own copy of the class.
            assertSame(first.get(), second.get());
        } finally {
            pool.shutdown();
        }
    }
}
