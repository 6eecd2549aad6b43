// The programs of RvBenchmarkGPU.runCondition: the same work without a branch, with one, and with
// several nested, to measure what the branches cost. VAR is defined by the host.

__kernel void benchNoCondition(int W, int H, global const int* src, global int* dest)
{
	int i = get_global_id(0);
	dest[i] = src[i] * VAR;
}

__kernel void benchCondition(int W, int H, global const int* src, global int* dest)
{
	int i = get_global_id(0);
	if (src[i] == 1)
		dest[i] = src[i] * VAR;
	else
		dest[i] = 0;
}

__kernel void benchCondCrazy(int W, int H, global const int* src, global int* dest)
{
	int i = get_global_id(0);
	int v = src[i];
	if (i % VAR == 0) {
		if (v > 0)
			dest[i] = v * VAR;
		else
			dest[i] = -v;
	} else if (i % (VAR + 1) == 0)
		dest[i] = v + VAR;
	else if (i % W == 0 || i / W == H - 1)
		dest[i] = 0;
	else
		dest[i] = v * VAR;
}
