// The circles of a slice: the cells of a square grid holding points are grouped in forms (cells
// touching by a side or a corner), and a circle is fitted to the centres of the cells of each form
// by least squares on x^2 + y^2 + D x + E y + F = 0. Sizes as RvAlgoCylinderDetectionGPU's.

#define CIRCLE_GRID_SIZE 101
#define CIRCLE_NB_RESULTS_MAX 3
#define CIRCLE_RESULT_UNIT_SIZE 9
#define CIRCLE_RESULT_HEADER_SIZE 2
#define CIRCLE_NB_CELLS_MIN 10
#define CIRCLE_NB_CELLS_MAX 400

#define CELL_EMPTY 0
#define CELL_FULL 1
#define CELL_FORM 2

// marks CELL_FORM the form of the full cell start, returns its number of cells and its box
// (column min, row min, column max, row max); stack holds a cell index a cell of the grid
int floodForm(uchar* grid, ushort* stack, int start, int4* box)
{
	int top = 0, n = 0;
	stack[top++] = (ushort) start;
	grid[start] = CELL_FORM;
	*box = (int4)(start % CIRCLE_GRID_SIZE, start / CIRCLE_GRID_SIZE, start % CIRCLE_GRID_SIZE, start / CIRCLE_GRID_SIZE);
	while (top > 0) {
		int c = stack[--top];
		int u = c % CIRCLE_GRID_SIZE, v = c / CIRCLE_GRID_SIZE;
		n++;
		*box = (int4)(min((*box).x, u), min((*box).y, v), max((*box).z, u), max((*box).w, v));
		for (int dv = -1; dv <= 1; dv++) {
			for (int du = -1; du <= 1; du++) {
				int nu = u + du, nv = v + dv;
				if (nu < 0 || nv < 0 || nu >= CIRCLE_GRID_SIZE || nv >= CIRCLE_GRID_SIZE)
					continue;
				int k = nv * CIRCLE_GRID_SIZE + nu;
				if (grid[k] == CELL_FULL) {
					grid[k] = CELL_FORM;
					stack[top++] = (ushort) k;
				}
			}
		}
	}
	return n;
}

// the circle fitted to the CELL_FORM cells of the box: its centre (column, row) and radius in
// cells, the mean squared distance of the cells to it, and the number of cells within
// cellThreshold of it; false when none fits
bool fitCircleToForm(const uchar* grid, int4 box, float cellThreshold, float2* centre, float* radius, float* score, int* nbOnCircle)
{
	float n = 0;
	float2 mean = (float2)(0);
	for (int v = box.y; v <= box.w; v++)
		for (int u = box.x; u <= box.z; u++)
			if (grid[v * CIRCLE_GRID_SIZE + u] == CELL_FORM) {
				mean += (float2)(u, v);
				n++;
			}
	mean /= n;
	float A[9] = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	float b[3] = { 0, 0, 0 };
	for (int v = box.y; v <= box.w; v++) {
		for (int u = box.x; u <= box.z; u++) {
			if (grid[v * CIRCLE_GRID_SIZE + u] != CELL_FORM)
				continue;
			float x = u - mean.x, y = v - mean.y, w = x * x + y * y;
			A[0] += x * x;
			A[1] += x * y;
			A[2] += x;
			A[4] += y * y;
			A[5] += y;
			b[0] -= x * w;
			b[1] -= y * w;
			b[2] -= w;
		}
	}
	A[3] = A[1];
	A[6] = A[2];
	A[7] = A[5];
	A[8] = n;
	float s[3];
	if (!solveLinearSystem(A, b, s, 3))
		return false;
	float2 c = (float2)(-s[0] / 2, -s[1] / 2);
	float r2 = dot(c, c) - s[2];
	if (r2 <= 0)
		return false;
	*radius = sqrt(r2);
	*centre = c + mean;
	float sum = 0;
	*nbOnCircle = 0;
	for (int v = box.y; v <= box.w; v++)
		for (int u = box.x; u <= box.z; u++)
			if (grid[v * CIRCLE_GRID_SIZE + u] == CELL_FORM) {
				float e = distance((float2)(u, v), *centre) - *radius;
				sum += e * e;
				*nbOnCircle += fabs(e) <= cellThreshold ? 1 : 0;
			}
	*score = sum / n;
	return true;
}

// empties the CELL_FORM cells of the box
void clearForm(uchar* grid, int4 box)
{
	for (int v = box.y; v <= box.w; v++)
		for (int u = box.x; u <= box.z; u++)
			if (grid[v * CIRCLE_GRID_SIZE + u] == CELL_FORM)
				grid[v * CIRCLE_GRID_SIZE + u] = CELL_EMPTY;
}
