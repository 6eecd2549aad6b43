/*
 * Compares a CPU loop and an OpenCL kernel on one job: deciding which random points lie inside a
 * sphere, with each stage timed. main creates a context, picks the device with the most flops, and
 * fills a float buffer of four-float records with seeded random values. It classifies each point
 * on the CPU into an int buffer. It then passes the same buffers plus the center, radius and point
 * count to the "IsInSphere" kernel, writes the input to the device, runs the kernel and reads the
 * results back. The first 1000 results of each pass are printed for comparison.
 */
package gpu.computing;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLProgram;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import tuples.Points;
import tuples.Vectors;

public class SphericalPointsCloud {

     /**
      * Center and radius of the test sphere; main reads them directly both for the CPU check and
      * as kernel arguments.
      */
     private Points.Point3f m_center; 
     private float m_r; 

     public SphericalPointsCloud(Points.Point3f center, float r)
    {
        m_center = center; 
        m_r = r; 
    }

     // tests random points against a sphere, on the CPU and with an OpenCL kernel 
     public static void main(String[] args) throws IOException
    {
        CLContext context = CLContext.create();
        System.out.println("created " + context);
        
        SphericalPointsCloud myTest = new SphericalPointsCloud(new Points.Point3f(0,0,0), 25); 
        
        try {
            // select device
            final CLDevice device = context.getMaxFlopsDevice();
            
            for(CLDevice dev : context.getDevices()) {
                System.out.println("found " + dev);
            }
            System.out.println("");
            
            System.out.println("using " + device);
            
            // create command queue on device.
            CLCommandQueue queue = device.createCommandQueue();

            int elementCountP = 10000000;
            // Each point occupies four floats, so the data buffer is four times the point count;
            // the CPU loop uses only the first three of each group.
            int elementCount = elementCountP * 4; // amount of elements to process
            int localWorkSize = 64;  // local work size dictates how many work items per compute unit are used
            // 40,000,000 and 10,000,000 are both exact multiples of 64 (625,000 and 156,250
            // groups).
            int globalWorkSizeDatas = RvGPUManager.roundUp(localWorkSize, elementCount); // rounded up to the nearest multiple of localWorkSize
            int globalWorkSizePoints = RvGPUManager.roundUp(localWorkSize, elementCountP); // rounded up to the nearest multiple of localWorkSize

            // load sources, create and build program
            CLProgram program = context.createProgram(SphericalPointsCloud.class.getResourceAsStream("IsInSphere.cl")).build();

            // point data buffer and the buffer for the inside/outside results
            CLBuffer<FloatBuffer> pointsDataBuffer = context.createFloatBuffer(globalWorkSizeDatas, RvGPUManager.READ_ONLY);
            CLBuffer<IntBuffer> arePointsInside = context.createIntBuffer(globalWorkSizePoints, RvGPUManager.WRITE_ONLY);
            long time = System.nanoTime();
            fillBuffer(pointsDataBuffer.getBuffer(), 12345);
            time = System.nanoTime() - time; 
            System.out.println("Filling buffer: " + time/1000000 + "ms"); 
            
            CLKernel kernel = program.createCLKernel("IsInSphere");
            
            FloatBuffer myDataBuffer = pointsDataBuffer.getBuffer(); 
            IntBuffer myOutputBuffer = arePointsInside.getBuffer(); 
            
            Points.Point3f sphereCenter = myTest.m_center; 
            // Comparing squared length against r² avoids a square root: with r=25, r2=625, so a
            // point at (10,10,10) gives 300 ≤ 625 and yields 1.
            float r2 = myTest.m_r * myTest.m_r; 
            Vectors.Vector3f myTestVector = new Vectors.Vector3f(); 
            
            int j=0; 
            time = System.nanoTime();
            // Stepping by four walks one point per iteration, and j tracks the point index, which
            // is always i/4.
            for (int i=0; i<myDataBuffer.capacity(); i+=4)
            {
                final float x = myDataBuffer.get(i + 0);
                final float y = myDataBuffer.get(i + 1);
                final float z = myDataBuffer.get(i + 2);
                myTestVector.set(x, y, z); 
                myTestVector.sub(sphereCenter); 
                int theResult = 0; 
                for (int k=0; k<1; k++)
                {
                    theResult = myTestVector.lengthSquared()<=r2 ? 1 : 0; 
                }
                // Absolute put leaves the buffer position at zero, so the indexed reads below
                // start at the first result.
                myOutputBuffer.put(j, theResult);
                j++; 
            }
            time = System.nanoTime() - time; 
            System.out.println("Java computing: " + time/1000000 + "ms"); 
            for (int i=0; i<1000; i++) System.out.print(myOutputBuffer.get(i) + " "); 
            System.out.println();
      
            time = System.nanoTime(); 

            // putArg appends in sequence, so the call order fixes the kernel parameter indices:
            // both buffers first, then x, y, z, radius and point count.
            kernel
                .putArgs(pointsDataBuffer, arePointsInside).putArg(myTest.m_center.x).putArg(myTest.m_center.y).putArg(myTest.m_center.z).putArg(myTest.m_r).putArg(elementCountP);
            
            time = System.nanoTime() - time;
            System.out.println("Putting args: " + time/1000000 + "ms"); 

            
            time = System.nanoTime(); 
            long timeInt = System.nanoTime(); 
            // copy the input buffer to the GPU, blocking until done
            queue.putWriteBuffer(pointsDataBuffer, /*block*/true);
            timeInt = System.nanoTime()-timeInt; 
            System.out.println("Write buffer: " + timeInt/1000000 + "ms"); 


            // On the default in-order queue the read follows the kernel, and the blocking read
            // returns only once results are in the host buffer.
            queue
                .put1DRangeKernel(kernel, 0, globalWorkSizePoints, localWorkSize)  // run the sphere test kernel
                .putReadBuffer(arePointsInside, true);                // read resulting data from the GPU by blocking transfer
            
            time = System.nanoTime() - time;
            System.out.println("GPU computing: " + time/1000000 + "ms"); 
            
            arePointsInside.getBuffer().rewind(); 
            for (int i=0; i<1000; i++) System.out.print(arePointsInside.getBuffer().get(i) + " "); 
            System.out.println();
                
                

        }
        catch (Throwable t) {
            // Any failure is only printed; the finally block still releases the context and with
            // it the resources created from it.
            System.err.println(t);
        }
        finally {
            // cleanup all resources associated with this context.
            context.release();
        }
    }

    private static void fillBufferWithPoints(FloatBuffer buffer, Points.Point3f list) {     
        while (buffer.remaining() != 0) buffer.put(1);
        buffer.rewind();
    }
    
    /**
     * A fixed seed gives the same points every run; values fall in [0,50), and the rewind resets
     * the position that the relative puts moved to the end.
     */
    private static void fillBuffer(FloatBuffer buffer, int seed) {
        Random rnd = new Random(seed);
        while (buffer.remaining() != 0) buffer.put(rnd.nextFloat() * 50);
        buffer.rewind();
    }
}
