/*
 * Stand-in for the Aclas label-scale SDK (libaclassdk.so / AclasSDK.dll) together with the scale
 * it reaches over IP. The "scale" keeps its PLU and hot-key tables as files in $ACLAS_STANDIN_DIR
 * (default: .aclas-standin beside the file of the task): an upload (task 0) stores the file it is given, a download
 * (task 1) writes the stored table to the given path, a delete (task 3) empties it. Each task is
 * reported on stderr with the file and its row count. Build:
 *   gcc -shared -fPIC -o libaclassdk.so aclassdk.c
 * and run the program with -Djna.library.path=<that directory>.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef void (*progress_cb)(int event, int current, int total, void *data);

static int last_error = 0;
static int task_no = 0;

unsigned char AclasSDK_Initialize(int *version) {
    if (version) *version = 1;
    return 1;
}

void AclasSDK_Finalize(void) {
}

/* The device structure starts with ProtocolType, Addr and Port (ints). */
unsigned char AclasSDK_GetDevicesInfo(int ip, int port, int protocol, int *info) {
    if (ip == 0) return 0;
    if (info) {
        info[0] = 1;
        info[1] = ip;
        info[2] = 5002;
    }
    return 1;
}

static void table_path(char *out, size_t n, int sub, const char *file) {
    const char *dir = getenv("ACLAS_STANDIN_DIR");
    char def[1024];
    if (!dir) {
        const char *slash = strrchr(file, '/');
        snprintf(def, sizeof def, "%.*s/.aclas-standin", slash ? (int) (slash - file) : 1, slash ? file : ".");
        dir = def;
    }
    mkdir(dir, 0755);
    snprintf(out, n, "%s/%s", dir, sub == 3 ? "hot.txt" : "plu.txt");
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in) return -1;
    FILE *out = fopen(to, "wb");
    if (!out) { fclose(in); return -1; }
    int c, rows = 0;
    while ((c = fgetc(in)) != EOF) {
        fputc(c, out);
        if (c == '\n') rows++;
    }
    fclose(in);
    fclose(out);
    return rows;
}

int AclasSDK_ExecTaskA(int ip, int port, int protocol, int task, int sub, const char *file,
                       progress_cb cb, void *data) {
    char table[1100];
    int rows;
    table_path(table, sizeof table, sub, file ? file : "./x");
    if (task == 0) {
        rows = copy_file(file, table);
    } else if (task == 1) {
        rows = copy_file(table, file);
    } else if (task == 3) {
        rows = remove(table) == 0 ? 0 : -1;
    } else {
        rows = -1;
    }
    task_no++;
    fprintf(stderr, "aclassdk stand-in: scale %d.%d.%d.%d task %d/%d file %s: %d rows%s\n",
            (ip >> 24) & 255, (ip >> 16) & 255, (ip >> 8) & 255, ip & 255, task, sub, file,
            rows < 0 ? 0 : rows, rows < 0 ? " (failed)" : "");
    last_error = rows < 0 ? 1 : 0;
    if (cb) {
        for (int i = 1; i <= rows; i++) cb(1, i, rows, data);
        cb(rows < 0 ? 2 : 0, rows < 0 ? 0 : rows, rows < 0 ? 0 : rows, data);
    }
    return task_no;
}

int AclasSDK_GetLastTaskError(void) {
    return last_error;
}

void AclasSDK_StopTask(int task) {
}

/* Tasks run to the end inside AclasSDK_ExecTaskA. */
void AclasSDK_WaitForTask(int task) {
}
