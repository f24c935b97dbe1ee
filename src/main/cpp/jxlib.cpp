// jxlib.cpp: the JNI library of jxlib for Linux, the native side of Process and Win32.
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <signal.h>
#include <stdlib.h>
#include <sys/ptrace.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>
#include <fstream>
#include <map>
#include <string>
#include <vector>

#define SNAPSHOT "com/torvevia/jxlib/Process$PIDSnapshot"
#define NODES "[L" SNAPSHOT "$PIDNode;"

extern "C"
{

JNIEXPORT jint JNICALL Java_com_torvevia_jxlib_Process_GetPID(JNIEnv *, jclass)
{
    return getpid();
}

JNIEXPORT jboolean JNICALL Java_com_torvevia_jxlib_Process_KillProcess(JNIEnv *, jclass, jint pid)
{
    return kill(pid, SIGKILL) == 0;
}

JNIEXPORT jint JNICALL Java_com_torvevia_jxlib_Process_WaitForProcess(JNIEnv *, jclass, jint pid)
{
    int status;
    if (ptrace(PTRACE_SEIZE, pid, 0, 0))
        return -1;
    while (waitpid(pid, &status, __WALL) == pid)
    {
        if (WIFEXITED(status))
            return WEXITSTATUS(status);
        if (WIFSIGNALED(status))
            return 128 + WTERMSIG(status);
        ptrace(PTRACE_CONT, pid, 0, (status >> 16) ? 0 : WSTOPSIG(status));
    }
    return -1;
}

JNIEXPORT jobject JNICALL Java_com_torvevia_jxlib_Process_GetPIDSnapshot(JNIEnv *env, jclass)
{
    jclass nodeClass = env->FindClass(SNAPSHOT "$PIDNode");
    std::map<int, jobject> nodes; // sorted by pid
    std::map<int, std::vector<jobject>> children;
    DIR *dir = opendir("/proc");
    while (dirent *entry = readdir(dir))
    {
        int pid = atoi(entry->d_name);
        std::string line, path = "/proc/" + std::to_string(pid);
        std::getline(std::ifstream(path + "/stat"), line);
        size_t end = line.rfind(')'); // the name before it may hold ')'
        struct stat info;
        if (end == line.npos || stat(path.c_str(), &info))
            continue;
        int ppid = atoi(&line[end + 4]), uid = htonl(info.st_uid);
        jbyteArray puid = env->NewByteArray(4);
        env->SetByteArrayRegion(puid, 0, 4, (jbyte *)&uid);
        jobject node = nodes[pid] = env->AllocObject(nodeClass);
        env->SetIntField(node, env->GetFieldID(nodeClass, "pid", "I"), pid);
        env->SetIntField(node, env->GetFieldID(nodeClass, "ppid", "I"), ppid);
        env->SetObjectField(node, env->GetFieldID(nodeClass, "puid", "[B"), puid);
        children[ppid].push_back(node);
    }
    closedir(dir);
    jobjectArray processes = env->NewObjectArray(nodes.size(), nodeClass, NULL);
    int i = 0;
    for (auto &node : nodes)
    {
        std::vector<jobject> &own = children[node.first];
        jobjectArray array = env->NewObjectArray(own.size(), nodeClass, NULL);
        for (size_t j = 0; j < own.size(); j++)
            env->SetObjectArrayElement(array, j, own[j]);
        env->SetObjectField(node.second, env->GetFieldID(nodeClass, "children", NODES), array);
        env->SetObjectArrayElement(processes, i++, node.second);
    }
    jclass snapshotClass = env->FindClass(SNAPSHOT);
    jobject snapshot = env->AllocObject(snapshotClass);
    env->SetObjectField(snapshot, env->GetFieldID(snapshotClass, "processes", NODES), processes);
    return snapshot;
}

JNIEXPORT jobject JNICALL Java_com_torvevia_jxlib_Process_GetPIDNode(JNIEnv *env, jclass process, jint pid)
{
    jmethodID find = env->GetStaticMethodID(process, "FindPIDNode", "(L" SNAPSHOT ";I)L" SNAPSHOT "$PIDNode;");
    return env->CallStaticObjectMethod(process, find, Java_com_torvevia_jxlib_Process_GetPIDSnapshot(env, process), pid);
}

JNIEXPORT jint JNICALL Java_com_torvevia_jxlib_Win32_GetProcessId(JNIEnv *, jclass, jlong processHandle)
{
    std::ifstream fdinfo("/proc/self/fdinfo/" + std::to_string(processHandle));
    std::string line;
    while (std::getline(fdinfo, line))
        if (line.compare(0, 4, "Pid:") == 0)
            return atoi(&line[4]);
    return 0;
}

}
