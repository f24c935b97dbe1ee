/*
 * Native binding that maps a long process handle to its process id.
 */
package com.torvevia.jxlib;

public class Win32
{
    public static native int GetProcessId(long processHandle);
}
