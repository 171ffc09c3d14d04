/*
 * Stand-in for the native library QR386SDK (libQR386SDK.so), not the real one: the JNI functions
 * of com.qr.printer.QRSDK. It finds USB printers (interface class 07) in the folder named by
 * QR386_USB_ROOT, else /sys/bus/usb/devices, read anew at each call.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <jni.h>

#define MAX_PRINTERS 64

static int instances = 0;

static const char *usb_root(void) {
	const char *root = getenv("QR386_USB_ROOT");
	return root ? root : "/sys/bus/usb/devices";
}

static int read_hex(const char *dir, const char *name, unsigned *value) {
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", dir, name);
	FILE *f = fopen(path, "r");
	if (!f)
		return 0;
	int ok = fscanf(f, "%x", value) == 1;
	fclose(f);
	return ok;
}

/* A device is a printer when one of its interface folders <device>:<config>.<interface> has class 07. */
static int is_printer(const char *device_dir, const char *device) {
	DIR *dir = opendir(device_dir);
	if (!dir)
		return 0;
	struct dirent *e;
	int found = 0;
	size_t n = strlen(device);
	while (!found && (e = readdir(dir))) {
		char interface[4096];
		unsigned cls;
		if (strncmp(e->d_name, device, n) != 0 || e->d_name[n] != ':')
			continue;
		snprintf(interface, sizeof interface, "%s/%s", device_dir, e->d_name);
		found = read_hex(interface, "bInterfaceClass", &cls) && cls == 7;
	}
	closedir(dir);
	return found;
}

/* Fills pid/vid of the printers in folder-name order; returns their count, or -1 if the folder can't be read. */
static int find_printers(unsigned pid[], unsigned vid[]) {
	const char *root = usb_root();
	struct dirent **names;
	int n = scandir(root, &names, NULL, alphasort);
	if (n < 0)
		return -1;
	int count = 0;
	for (int i = 0; i < n; i++) {
		char device_dir[4096];
		snprintf(device_dir, sizeof device_dir, "%s/%s", root, names[i]->d_name);
		if (count < MAX_PRINTERS && names[i]->d_name[0] != '.'
				&& read_hex(device_dir, "idVendor", &vid[count]) && read_hex(device_dir, "idProduct", &pid[count])
				&& is_printer(device_dir, names[i]->d_name))
			count++;
		free(names[i]);
	}
	free(names);
	return count;
}

static jintArray int_array(JNIEnv *env, const jint *values, jsize length) {
	jintArray array = (*env)->NewIntArray(env, length);
	if (array)
		(*env)->SetIntArrayRegion(env, array, 0, length, values);
	return array;
}

JNIEXPORT jint JNICALL Java_com_qr_printer_QRSDK_PrinterInit(JNIEnv *env, jclass cls) {
	unsigned pid[MAX_PRINTERS], vid[MAX_PRINTERS];
	return find_printers(pid, vid) > 0 ? ++instances : -1;
}

static int is_hex4(const char *s) {
	for (int i = 0; i < 4; i++)
		if (!isxdigit((unsigned char) s[i]))
			return 0;
	return 1;
}

JNIEXPORT jboolean JNICALL Java_com_qr_printer_QRSDK_CheckPrinter(JNIEnv *env, jclass cls, jstring cmdStr) {
	if (!instances || !cmdStr)
		return JNI_FALSE;
	const char *s = (*env)->GetStringUTFChars(env, cmdStr, NULL);
	int ok = strlen(s) == 17 && strncmp(s, "VID_", 4) == 0 && is_hex4(s + 4) && strncmp(s + 8, "&PID_", 5) == 0
			&& is_hex4(s + 13);
	unsigned want_vid = 0, want_pid = 0;
	if (ok) {
		want_vid = strtoul(s + 4, NULL, 16);
		want_pid = strtoul(s + 13, NULL, 16);
	}
	(*env)->ReleaseStringUTFChars(env, cmdStr, s);
	if (!ok)
		return JNI_FALSE;
	unsigned pid[MAX_PRINTERS], vid[MAX_PRINTERS];
	int found = 0;
	int count = find_printers(pid, vid);
	for (int i = 0; i < count; i++)
		found |= pid[i] == want_pid && vid[i] == want_vid;
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_com_qr_printer_QRSDK_CheckValidPrinter(JNIEnv *env, jclass cls, jint nIndex) {
	unsigned pid[MAX_PRINTERS], vid[MAX_PRINTERS];
	jint out[1 + 2 * MAX_PRINTERS] = { -1 };
	int count = instances ? find_printers(pid, vid) : -1;
	if (count < 0 || nIndex == 0 || nIndex > count)
		return int_array(env, out, 1);
	out[0] = count;
	if (nIndex > 0) {
		out[1] = pid[nIndex - 1];
		out[2] = vid[nIndex - 1];
		return int_array(env, out, 3);
	}
	for (int i = 0; i < count; i++) {
		out[1 + 2 * i] = pid[i];
		out[2 + 2 * i] = vid[i];
	}
	return int_array(env, out, 1 + 2 * count);
}
