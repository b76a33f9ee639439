// Stand-in for the platform's internal com.ibm.security.x509.AlgorithmId, which can't be had here:
// it hands the work on to the JDK's own sun.security.x509.AlgorithmId.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

public class AlgorithmId
{

    private AlgorithmId(sun.security.x509.AlgorithmId algorithm)
    {
        this.algorithm = algorithm;
    }

    // reads the OID and parameters out of the value's data
    public static AlgorithmId parse(DerValue value)
        throws IOException
    {
        return new AlgorithmId(sun.security.x509.AlgorithmId.parse(value.value));
    }

    public static AlgorithmId get(String algName)
        throws NoSuchAlgorithmException
    {
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(algName));
    }

    public static AlgorithmId get(AlgorithmParameters algParams)
        throws NoSuchAlgorithmException
    {
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(algParams));
    }

    public String getName()
    {
        return algorithm.getName();
    }

    public AlgorithmParameters getAlgParameters()
    {
        return algorithm.getParameters();
    }

    public void encode(DerOutputStream out)
        throws IOException
    {
        algorithm.encode(out);
    }

    private final sun.security.x509.AlgorithmId algorithm;

}
