/*
 * Exercises the jxlib command-line entry point and its Process helpers against real child
 * processes on Linux. Printed output from jxlib.main is captured in memory, while sleep and java
 * children are started to check killing, waiting for exit codes and the process-tree snapshot.
 */
package com.torvevia.jxlib;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import org.junit.Test;

public class JxlibTest
{
    /**
     * Runs once when the class loads, before any test calls into jxlib or Process.
     */
    static
    {
        jxlib.init(null);
    }

    /**
     * Swaps System.out for an in-memory buffer while jxlib.main runs, then restores it and returns
     * the printed text.
     */
    static String run(String... args)
    {
        var out = new ByteArrayOutputStream();
        var old = System.out;
        System.setOut(new PrintStream(out));
        jxlib.main(args);
        System.setOut(old);
        return out.toString();
    }

    static java.lang.Process start(String command) throws IOException
    {
        // Runtime.exec splits the command on whitespace, so no argument may contain spaces.
        return Runtime.getRuntime().exec(command);
    }

    @Test
    public void pidAndUsage()
    {
        assertEquals("My pid is " + ProcessHandle.current().pid() + "\n", run("pid"));
        assertTrue(run().startsWith("Usage: jxlib pid"));
        // "kill" without a pid prints the same usage text as no arguments at all.
        assertEquals(run(), run("kill"));
    }

    @Test
    public void kill() throws Exception
    {
        var sleep = start("sleep 30");
        assertTrue(run("kill", "" + sleep.pid()).endsWith("Succeeded killing process " + sleep.pid() + "\n"));
        // 137 is 128 plus signal 9, the exit status of a process ended by SIGKILL.
        assertEquals(137, sleep.waitFor());
        assertFalse(Process.KillProcess((int) sleep.pid()));
    }

    @Test(timeout = 9000)
    public void waitForExitCode() throws Exception
    {
        // Each command runs in a fresh JVM, so target/classes and the native library in target
        // must already be built.
        var java = "java -Djava.library.path=target -cp target/classes com.torvevia.jxlib.jxlib ";
        var target = start(java + "exitcode 7");
        var waiter = start(java + "wait " + target.pid());
        // Polls /proc until TracerPid is nonzero, meaning the waiter has attached to the target;
        // only then does the target get a newline on stdin.
        while (Files.readString(Path.of("/proc/" + target.pid() + "/status")).contains("TracerPid:\t0"))
            Thread.sleep(50);
        target.getOutputStream().write('\n');
        target.getOutputStream().flush();
        assertEquals(7, target.waitFor());
        assertTrue(new String(waiter.getInputStream().readAllBytes()).endsWith("exitcode = 7\n"));
        // After the target has exited and been reaped, waiting on its pid gives -1.
        assertEquals(-1, Process.WaitForProcess((int) target.pid()));
    }

    @Test
    public void snapshot() throws Exception
    {
        var sleep = start("sleep 30");
        var node = Process.GetPIDNode(Process.GetPID());
        assertEquals(ProcessHandle.current().parent().get().pid(), node.ppid);
        // puid holds the uid as a numeric string, so it is parsed before comparing.
        assertEquals(new com.sun.security.auth.module.UnixSystem().getUid(), new java.math.BigInteger(node.puid).intValue());
        assertTrue(Arrays.stream(node.children).anyMatch(child -> child.pid == sleep.pid()));
        assertNull(Process.GetPIDNode(-1));
        sleep.destroy();
    }
}
