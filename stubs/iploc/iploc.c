/*
 * Stand-in for the native iploc library, which is not available here. It implements the two
 * native methods of com.evrovan.common.util.IpLocJNI over a plain location file of its own format:
 * one range a line, "first-address last-address area-code" (dotted IPv4, blanks between), lines
 * starting with '#' skipped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>

typedef struct {
	unsigned int first, last;
	char code[32];
} range_t;

static range_t *ranges = NULL;
static int nranges = 0;

static int parse_ip(const char *s, unsigned int *out)
{
	struct in_addr a;
	if (inet_pton(AF_INET, s, &a) != 1)
		return 0;
	*out = ntohl(a.s_addr);
	return 1;
}

/* Reads the location file; returns the number of ranges, or -1 when it cannot be read. */
JNIEXPORT jint JNICALL Java_com_evrovan_common_util_IpLocJNI_load_1mapping(JNIEnv *env, jclass cls, jstring jfn)
{
	const char *fn = (*env)->GetStringUTFChars(env, jfn, NULL);
	FILE *f = fopen(fn, "r");
	(*env)->ReleaseStringUTFChars(env, jfn, fn);
	if (f == NULL)
		return -1;
	char line[256], a[64], b[64], code[32];
	int cap = 0, n = 0;
	range_t *r = NULL;
	while (fgets(line, sizeof line, f) != NULL) {
		range_t one;
		if (line[0] == '#' || sscanf(line, "%63s %63s %31s", a, b, code) != 3)
			continue;
		if (!parse_ip(a, &one.first) || !parse_ip(b, &one.last))
			continue;
		strcpy(one.code, code);
		if (n == cap) {
			cap = cap ? cap * 2 : 64;
			r = realloc(r, cap * sizeof *r);
		}
		r[n++] = one;
	}
	fclose(f);
	free(ranges);
	ranges = r;
	nranges = n;
	return n;
}

/* The area code of the range holding the address, or null. */
JNIEXPORT jstring JNICALL Java_com_evrovan_common_util_IpLocJNI_ip2loc(JNIEnv *env, jclass cls, jstring jip)
{
	if (jip == NULL)
		return NULL;
	const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
	unsigned int addr;
	int ok = parse_ip(ip, &addr);
	(*env)->ReleaseStringUTFChars(env, jip, ip);
	if (!ok)
		return NULL;
	for (int i = 0; i < nranges; i++) {
		if (ranges[i].first <= addr && addr <= ranges[i].last)
			return (*env)->NewStringUTF(env, ranges[i].code);
	}
	return NULL;
}
