// The programs of the benchmarks of RvBenchmarkGPU: scalar operations chained on a vector, and a
// sum by reduction in local memory, one partial sum a work group.

__kernel void scalarAdd(int scalar, global int* data)
{
	data[get_global_id(0)] += scalar;
}

__kernel void benchMult(int scalar, global int* data)
{
	data[get_global_id(0)] *= scalar;
}

__kernel void add(global int* data, global const int* other)
{
	data[get_global_id(0)] += other[get_global_id(0)];
}

__kernel void reduceSum(global const int* src, global int* partialSums, local int* scratch)
{
	int lid = get_local_id(0);
	scratch[lid] = src[get_global_id(0)];
	barrier(CLK_LOCAL_MEM_FENCE);
	for (int n = get_local_size(0); n > 1; ) {
		int upper = (n + 1) / 2;
		if (lid < n / 2)
			scratch[lid] += scratch[lid + upper];
		barrier(CLK_LOCAL_MEM_FENCE);
		n = upper;
	}
	if (lid == 0)
		partialSums[get_group_id(0)] = scratch[0];
}
