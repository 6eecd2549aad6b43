// Small dense linear systems: Gauss elimination with partial pivoting.

#define LINEAR_SOLVER_MAX_N 4

// solves A x = b for the n by n row-major matrix A (n at most LINEAR_SOLVER_MAX_N); A and b are
// overwritten; false when the matrix is singular
bool solveLinearSystem(float* A, float* b, float* x, int n)
{
	for (int k = 0; k < n; k++) {
		int pivot = k;
		for (int r = k + 1; r < n; r++)
			if (fabs(A[r * n + k]) > fabs(A[pivot * n + k]))
				pivot = r;
		if (fabs(A[pivot * n + k]) < 1e-12f)
			return false;
		if (pivot != k) {
			for (int c = 0; c < n; c++) {
				float t = A[k * n + c];
				A[k * n + c] = A[pivot * n + c];
				A[pivot * n + c] = t;
			}
			float t = b[k];
			b[k] = b[pivot];
			b[pivot] = t;
		}
		for (int r = k + 1; r < n; r++) {
			float f = A[r * n + k] / A[k * n + k];
			for (int c = k; c < n; c++)
				A[r * n + c] -= f * A[k * n + c];
			b[r] -= f * b[k];
		}
	}
	for (int k = n - 1; k >= 0; k--) {
		float s = b[k];
		for (int c = k + 1; c < n; c++)
			s -= A[k * n + c] * x[c];
		x[k] = s / A[k * n + k];
	}
	return true;
}
