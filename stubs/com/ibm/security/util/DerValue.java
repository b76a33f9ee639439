// Stand-in for the platform's internal com.ibm.security.util.DerValue, which can't be had here:
// it hands the DER work on to the JDK's own sun.security.util.DerValue.
package com.ibm.security.util;

import java.io.IOException;

public class DerValue
{

    DerValue(sun.security.util.DerValue value)
    {
        this.value = value;
    }

    public DerValue(byte encoded[])
        throws IOException
    {
        this(new sun.security.util.DerValue(encoded));
    }

    // the JDK's value gives the same stream at every call, so a field read from it moves it on
    public DerInputStream getData()
    {
        return new DerInputStream(value.getData());
    }

    public byte getTag()
    {
        return value.getTag();
    }

    public byte[] getOctetString()
        throws IOException
    {
        return value.getOctetString();
    }

    public DerInputStream toDerInputStream()
        throws IOException
    {
        return new DerInputStream(value.toDerInputStream());
    }

    public final sun.security.util.DerValue value;
    public static final byte tag_Integer = sun.security.util.DerValue.tag_Integer;
    public static final byte tag_OctetString = sun.security.util.DerValue.tag_OctetString;
    public static final byte tag_Sequence = sun.security.util.DerValue.tag_Sequence;
    public static final byte TAG_CONTEXT = sun.security.util.DerValue.TAG_CONTEXT;

}
