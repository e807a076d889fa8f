/*
 * A list of DecimalValue built on ImmutableList. It can be parsed from and printed to a packed
 * text form in which '|' comes before and after every element, and it also supports DOM encoding
 * and a packer. newInstance and emptyInstance give the base class fresh lists and the shared empty
 * list of this type.
 */
package com.sydatro.map;

import com.sydatro.math.DecimalValue;
import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class ImmutableDecimalValueList extends ImmutableList<DecimalValue> {

    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableDecimalValueList.class);

    public static final ImmutableDecimalValueList EMPTY = new ImmutableDecimalValueList();

    public static final char ELEMENT_DELIM='|';

    public ImmutableDecimalValueList() {
    }

    public ImmutableDecimalValueList(String s) {
	this((CharSequence)s);
    }

    /**
     * Parses text such as "|1.5|2|" into the elements 1.5 and 2. A first pass counts the
     * delimiters after the leading one to size the array, and a second pass cuts out the text
     * between delimiters. Empty text gives an empty list, and text that does not start with '|' is
     * rejected.
     */
    public ImmutableDecimalValueList(CharSequence s) {
	final int sl=s.length();
	if (sl==0) {
	    return;
	}
	if (s.charAt(0)!=ELEMENT_DELIM) {
	    throw new IllegalArgumentException("expected packed array form");
	}

	int count=0;
	for (int i=1;i<sl;i++) {
	    if (s.charAt(i)==ELEMENT_DELIM) {
		count++;
	    }
	}
	final DecimalValue[] ar=new DecimalValue[count];
	int last=1;
	count=0;

	for (int i=1;i<sl;i++) {
	    if (s.charAt(i)==ELEMENT_DELIM) {
		ar[count++]=new DecimalValue(s.subSequence(last,i));
		last=i+1;
	    }
	}
	// A single element is kept in _singletonData instead of an array; this constructor sets the
	// base class fields directly rather than calling a super constructor.
	_size=count;
	if (_size==1) {
	    _singletonData=ar[0];
	} else {
	    _data=ar;
	}
    }

    public ImmutableDecimalValueList(DecimalValue oe) {
	super(oe);
    }

    public ImmutableDecimalValueList(DecimalValue[] ar) {
        super(ar);
    }

    public ImmutableDecimalValueList(DecimalValue[] ar,int off,int limit) {
        super(ar,off,limit);
    }

    public ImmutableDecimalValueList(Collection<DecimalValue> col) {
        super(col);
    }

    public ImmutableDecimalValueList(List<DecimalValue> oal,int off,int limit) {
        super(oal,off,limit);
    }

    @Override
    protected ImmutableList<DecimalValue> newInstance() {
	return new ImmutableDecimalValueList();
    }

    @Override
    protected ImmutableList<DecimalValue> emptyInstance() {
	return EMPTY;
    }

    /**
     * Packs element values with DecimalValue.PACKER and pairs them with a ConstantPacker naming
     * this class.
     */
    public static final ImmutableListPacker PACKER=new ImmutableListPacker(DecimalValue.PACKER, 
									   false, 
									   new ConstantPacker(ImmutableDecimalValueList.class));

    @Override
    public Packer getPacker() {
        return PACKER;
    }

    @Override
    public void encodeToElement(DOMEncoder de,Element elt) {
        // Writes a size attribute and one DecimalValue item per element; decodeFromElement reads
        // the items back in order and ignores the size.
        elt.setAttribute("size",String.valueOf(size()));
	for (int i=0;i<_size;i++) {
	    elt.appendChild(de.encodeDecimalValue("item",get(i)));
	}
    }

    public static ImmutableDecimalValueList decodeFromElement(DOMDecoder dd,Element elt) {
	final ArrayList al=dd.getElementChildren(elt);
	final DecimalValue[] ar=new DecimalValue[al.size()];
	for (int i=0,sz=al.size();i<sz;i++) {
	    ar[i]=dd.decodeDecimalValue((Element)al.get(i));
	}
	return new ImmutableDecimalValueList(ar);
    }

    /**
     * Produces the form the CharSequence constructor parses, so elements printing as 1.5 and 2
     * give "|1.5|2|". An empty list gives "", which parses back to an empty list.
     */
    @Override
    public String toString() {
	if (isEmpty()) {
	    return "";
	}
	final StringBuilder sb=new StringBuilder();
	sb.append('|');
	for (int i=0;i<_size;i++) {
	    sb.append(get(i)).append('|');
	}
	return sb.toString();
    }
}
