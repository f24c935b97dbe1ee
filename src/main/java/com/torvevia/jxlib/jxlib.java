/*
 * Command-line driver for the native process calls. It loads the library, then dispatches on the
 * first argument, matched case-insensitively. It can print this process's pid, kill a pid, wait on
 * a pid and print its exit code, or wait for Enter and then exit with a given code. Wrong argument
 * counts and unknown commands print usage.
 */
package com.torvevia.jxlib;

import java.io.IOException;

public class jxlib
{
    public static int init(String[] args)
    {

        // Must run before any Process native method is called. init ignores args and always
        // returns 0.
        System.loadLibrary("jxlib");
        return 0;
        
    }
    
    static void echo(String s)
    {
        System.out.println(s);
    }

    static void usage()
    {
        echo("Usage: jxlib pid");
        echo("       jxlib kill     <pid>");
        echo("       jxlib wait     <pid>");
        echo("       jxlib exitcode <exitcode>");
    }

    static void waitForEnterKey(String s)
    {
        echo(s);
        // Blocks until one byte of input is read; an IOException is swallowed, so the exit still
        // happens.
        try { System.in.read(); } catch (IOException e) {}
    }

    public static void main(String[] args)
    {
        init(args);
        
        if ( args.length == 0 )
        {
            usage();
            return; 
        }
                
        // pid takes no operand, so it is checked before the two-argument rule that every other
        // command shares.
        if (args[0].compareToIgnoreCase("pid") == 0)
        {
            if (args.length != 1)
            {
                usage();
                return;
            }
            
            int pid = Process.GetPID();
                
            echo("My pid is " + pid);
            return;
        }
        else if (args.length != 2)
        {
        	usage();
            return;
    	}
        else if (args[0].compareToIgnoreCase("kill") == 0)
        {
            // A non-numeric operand makes parseInt throw NumberFormatException, which is not
            // caught here.
            int pid = Integer.parseInt(args[1]);
            echo("Trying to kill process " + pid + "...");

            boolean succeeded = Process.KillProcess(pid);

            if (succeeded)
                echo("Succeeded killing process " + pid);
            else
                echo("Failed to kill process " + pid);

            return;
        }
		else if (args[0].compareToIgnoreCase("wait") == 0)
		{
			int pid = Integer.parseInt(args[1]);
			echo("Waiting on process " + pid + "...");
			int exitcode = Process.WaitForProcess(pid);
			echo("Process " + pid + " returned exitcode = " + exitcode);
			return;
		}
		else if (args[0].compareToIgnoreCase("exitcode") == 0)
		{
			int pid = Process.GetPID();
			echo("My pid is " + pid);
			int exitcode = Integer.parseInt(args[1]);
			waitForEnterKey("Please hit <enter> for this process to return exit code " + 
			                exitcode + "...");
			// For example, "exitcode 3" ends the JVM with status 3 after Enter is pressed.
			System.exit(exitcode);
			return;
		}
        else
        {
            // Reached when there are exactly two arguments but the command is not recognised.
            usage();
            return; 
        }
    }    
}
