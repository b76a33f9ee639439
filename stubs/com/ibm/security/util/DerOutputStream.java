// Stand-in for the platform's internal com.ibm.security.util.DerOutputStream, which can't be had here:
// it hands the DER work on to the JDK's own sun.security.util.DerOutputStream, whose members it inherits.
package com.ibm.security.util;

public class DerOutputStream extends sun.security.util.DerOutputStream
{
}
