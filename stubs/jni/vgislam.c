/* Stand-in for the VGISLAM SLAM library: back-projects scans, places each by its centroid against the first, keeps points and triangles. */
#include <jni.h>
#include <stdio.h>

#define W 160
#define H 120
#define MAX_PTS 1000000
#define FOCAL 144.0f /* pixels, for 160x120 */
#define CALL(type, name) JNIEXPORT type JNICALL Java_com_example_vgislam_MainActivity_##name

static float model[MAX_PTS * 3], src[W * H * 3], ref[3], cam[3];
static int tris[2 * MAX_PTS][3], srcIdx[W * H], nPts, nTris;

/* Adds the non-empty points of p to the model, moved by the camera position; idx, if given, gets each point's model index or -1. */
static jboolean add(const float *p, int n, jboolean firstScan, int *idx)
{
	float c[3] = {0, 0, 0};
	int i, j, k = 0, added = 0;
	if (firstScan)
		nPts = nTris = 0;
	for (i = 0; i < n; i++)
		if (p[3 * i] != 0 || p[3 * i + 1] != 0 || p[3 * i + 2] != 0) {
			for (j = 0; j < 3; j++)
				c[j] += p[3 * i + j];
			k++;
		}
	if (k == 0)
		return JNI_FALSE;
	for (j = 0; j < 3; j++) {
		if (firstScan)
			ref[j] = c[j] / k;
		cam[j] = ref[j] - c[j] / k;
	}
	for (i = 0; i < n; i++) {
		if (idx != NULL)
			idx[i] = -1;
		if (nPts < MAX_PTS && (p[3 * i] != 0 || p[3 * i + 1] != 0 || p[3 * i + 2] != 0)) {
			for (j = 0; j < 3; j++)
				model[3 * nPts + j] = p[3 * i + j] + cam[j];
			if (idx != NULL)
				idx[i] = nPts;
			nPts++;
			added++;
		}
	}
	return added > 0;
}

CALL(void, initmodel)(JNIEnv *env, jobject self)
{
	nPts = nTris = 0;
	cam[0] = cam[1] = cam[2] = 0;
}

CALL(jboolean, slamrtpts)(JNIEnv *env, jobject self, jfloatArray pts, jboolean firstScan)
{
	float *p = (*env)->GetFloatArrayElements(env, pts, NULL);
	jboolean ok = add(p, (*env)->GetArrayLength(env, pts) / 3, firstScan, NULL);
	(*env)->ReleaseFloatArrayElements(env, pts, p, JNI_ABORT);
	return ok;
}

CALL(jboolean, slamrtmesh)(JNIEnv *env, jobject self, jshortArray depth, jboolean firstScan)
{
	jshort d[W * H];
	int x, y, i;
	(*env)->GetShortArrayRegion(env, depth, 0, W * H, d);
	for (i = 0; i < W * H; i++) {
		float z = (unsigned short) d[i];
		src[3 * i] = z == 0 ? 0 : (i % W - (W - 1) / 2.0f) * z / FOCAL;
		src[3 * i + 1] = z == 0 ? 0 : (i / W - (H - 1) / 2.0f) * z / FOCAL;
		src[3 * i + 2] = z;
	}
	if (!add(src, W * H, firstScan, srcIdx))
		return JNI_FALSE;
	for (y = 0; y + 1 < H; y++)
		for (x = 0; x + 1 < W; x++) {
			int *q = srcIdx + W * y + x, a = q[0], b = q[1], c = q[W], e = q[W + 1];
			if (a >= 0 && b >= 0 && c >= 0 && e >= 0) {
				tris[nTris][0] = a, tris[nTris][1] = c, tris[nTris++][2] = b;
				tris[nTris][0] = b, tris[nTris][1] = c, tris[nTris++][2] = e;
			}
		}
	return JNI_TRUE;
}

CALL(void, readglpts)(JNIEnv *env, jobject self, jfloatArray arr)
{
	(*env)->SetFloatArrayRegion(env, arr, 0, 3 * nPts, model);
}

CALL(void, readsrcpts)(JNIEnv *env, jobject self, jfloatArray arr)
{
	(*env)->SetFloatArrayRegion(env, arr, 0, W * H * 3, src);
}

CALL(void, cameraposition)(JNIEnv *env, jobject self, jfloatArray arr)
{
	(*env)->SetFloatArrayRegion(env, arr, 0, 3, cam);
}

CALL(void, meshobj)(JNIEnv *env, jobject self, jstring path)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "w");
	int i;
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return;
	for (i = 0; i < nPts; i++)
		fprintf(f, "v %g %g %g\n", model[3 * i], model[3 * i + 1], model[3 * i + 2]);
	for (i = 0; i < nTris; i++)
		fprintf(f, "f %d %d %d\n", tris[i][0] + 1, tris[i][1] + 1, tris[i][2] + 1);
	fclose(f);
}
