// Stand-in for the platform's internal com.ibm.security.util.DerInputStream, which can't be had here:
// it hands the DER work on to the JDK's own sun.security.util.DerInputStream.
package com.ibm.security.util;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

public class DerInputStream
{

    DerInputStream(sun.security.util.DerInputStream stream)
    {
        this.stream = stream;
    }

    public DerInputStream(byte data[])
        throws IOException
    {
        this(new sun.security.util.DerInputStream(data));
    }

    public DerValue getDerValue()
        throws IOException
    {
        return new DerValue(stream.getDerValue());
    }

    public int available()
    {
        return stream.available();
    }

    public DerValue[] getSequence(int startLength)
        throws IOException
    {
        sun.security.util.DerValue values[] = stream.getSequence(startLength);
        DerValue sequence[] = new DerValue[values.length];
        for (int index = 0; index < values.length; index++) {
            sequence[index] = new DerValue(values[index]);
        }
        return sequence;
    }

    public ObjectIdentifier getOID()
        throws IOException
    {
        return stream.getOID();
    }

    private final sun.security.util.DerInputStream stream;

}
