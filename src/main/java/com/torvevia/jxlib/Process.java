/*
 * Declares native bindings for process control: read this process's pid, wait on a process, kill
 * one, and take or look up a snapshot of process nodes. The Java lookup FindPIDNode searches a
 * snapshot's processes array by pid, using the ordering that PIDNode.compareTo defines.
 */
package com.torvevia.jxlib;

import java.util.Arrays;

public class Process
{

    public static native int GetPID();
    public static native int WaitForProcess(int pid);
    public static native boolean KillProcess(int pid);

    public static class PIDSnapshot
    {
        public static class PIDNode implements Comparable
        {
        public int pid;
        public int ppid;
        public byte[] puid;
        public PIDNode[] children;

        /**
         * Orders nodes by pid alone, ignoring the other fields; for example, pid 5 against pid 9
         * gives -1.
         */
        public int compareTo(Object o) 
	    {
        	  PIDNode other = (PIDNode)o; 
            if (pid < other.pid)
            return -1;
            else if (pid > other.pid)
            return 1;
            else
            return 0;
	    }
        }
        public PIDNode[] processes;
    }

    public static native PIDSnapshot GetPIDSnapshot();
    public static native PIDSnapshot.PIDNode GetPIDNode(int pid);

    public static PIDSnapshot.PIDNode FindPIDNode(PIDSnapshot snapshot, int pid)
    {
        // A null snapshot, a null array or an empty array all yield null.
        if (snapshot != null && snapshot.processes != null)
        {
            if (snapshot.processes.length == 0)
                return null;
                
            // The probe node carries only a pid. binarySearch needs processes sorted ascending by
            // pid; otherwise its result is undefined.
            PIDSnapshot.PIDNode node = new PIDSnapshot.PIDNode();
            node.pid = pid;
            int index = Arrays.binarySearch(snapshot.processes, node);
            if (index >= 0 && 
                index < snapshot.processes.length &&
                snapshot.processes[index].pid == pid)
            {
                return snapshot.processes[index];
            }
        }

        return null;
    }

}
