package gpu.computing;

import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.function.Function;

import lorranix.RvGPUVolListManager;

import util.RvUtilFile;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Benchmark to test execution speed when using OpenCL.
 * Several tests are available in this class. Change parameters in main() to change settings.
 */
public class RvBenchmarkGPU
{
   /**
    * Shared by all benchmark runs, so the program compiled by the first call is reused by the
    * rest.
    */
   private static RvGPUManager s_hGPUManager; //GPU manager

   /**
    * Main function.
    * @param args
    */
   public static void main(String[] args)
   {
      Rvlog.initialize("./log/");
      s_hGPUManager = RvGPUManager.getInstance();
      if(!s_hGPUManager.isReady())
      {
         Rvlog.logger.error("ERROR: Can't run benchmark because no valid OpenCL device was found.");
         return;
      }

      // sAbbr and sCases must have the same length, index-aligned. An action matching no case
      // leaves both empty, so nothing runs.
      String[] sAbbr = new String[0]; //Column labels
      String[] sCases = new String[0]; //Kernel names
      int maxIter = 1;
      // This value selects both the column set below and the runner in the next switch.
      final String action = "runContains";
      switch(action)
      {
         case "BenchCond": maxIter = 10;
                                  sAbbr = new String[]{"NoCond----","Cond------", "CrazyCond-"};
                                  sCases = new String[]{"benchNoCondition","benchCondition", "benchCondCrazy"};
                                  break;

         case "BenchTree": maxIter = 5;
                                  sAbbr = new String[]{"Normal---"};
                                  sCases = new String[]{"Unused"};
                                  break;

         case "BenchReduce": maxIter = 1;
                                  sAbbr = new String[]{"Normal---", "Reduce---"};
                                  sCases = new String[]{"Normal", "Reduce"};
                                  break;

         case "runContains": maxIter = 1;
                                  sAbbr = new String[]{"360-------", "180-------"};
                                  sCases = new String[]{"identifyImpactedPixels", "selectPixelsIntersectingVolList2"};
                                  break;
      }

      // --- Select benchmark function ---
      Function<String, Long> func = RvBenchmarkGPU::runVoid;
      switch(action)
      {
         case "BenchCond": func = RvBenchmarkGPU::runCondition; break;
         case "BenchTree": func = RvBenchmarkGPU::runBenchTree; break;
         case "BenchReduce": func = RvBenchmarkGPU::runBenchReduce; break;
         case "runContains": func = RvBenchmarkGPU::runContains; break;
      }

      //Run test cases, time execution
      int numCases = sCases.length;
      long[][] timers = new long[numCases][maxIter];
      float[] vMeans = new float[numCases];
      // Cases run from last to first, but case 0 stays the baseline for the percentage row. Only
      // the first call per run compiles the program; later calls reuse it because getProgram() is
      // no longer null.
      for(int c=numCases-1;c>=0;c--)
         for(int i=0;i<maxIter;i++)
         {
            timers[c][i] = func.apply(sCases[c]);
            // A non-positive result is an error code (-1 setup or run, -2 compile, -3 no kernel,
            // -4 allocation or size check) or runVoid's 0. It ends that case's iterations. The
            // remaining slots stay 0 and are still averaged by mean().
            if(timers[c][i] <= 0)
               break;
         }

      //Print results
      System.out.println("");
      for(int c=0;c<numCases;c++)
         System.out.print(sAbbr[c]);
      System.out.println("");
      for(int i=0;i<maxIter;i++)
      {
         for(int c=0;c<numCases;c++)
            System.out.printf("%5dms   ", timers[c][i]);
         System.out.println("");
      }
      for(int c=0;c<numCases;c++)
         System.out.print("----------");
      System.out.println("");
      for(int c=0;c<numCases;c++)
      {
         vMeans[c] = mean(timers[c]);
         System.out.printf("%5.1fms   ", vMeans[c]);
      }
      System.out.println("");
      for(int c=0;c<numCases;c++)
         System.out.printf("%5.1f%%    ", 100.0f*vMeans[c]/vMeans[0]);
      System.out.println("");

      s_hGPUManager.release();
      System.out.println("======DONE=======");
   }

   /**
    * Get mean of values
    * @param values
    * @return
    */
   public static float mean(long[] values)
   {
      float sum = 0;
      for(int i=0;i<values.length;i++)
         sum += values[i];
      // An empty array gives 0f / 0, which is NaN.
      return sum/values.length;
   }

   /**
    * Void default
    * @param strInput
    * @return
    */
   public static long runVoid(String strInput)
   {
      Rvlog.logger.error("ERROR: No function specified!");
      return 0;
   }

   /**
    * BENCHMARK
    * Measure GPU run time when "if" statement in OpenCL source code differ
    * @param strKernel
    * @return execution time in ms
    */
   public static long runCondition(String strKernel)
   {
      int W = 7000; //Work size
      int H = 2000;

      //----CL code compiling and setup----
      CLProgram program = s_hGPUManager.getProgram();
      int globalWorkSize = s_hGPUManager.correctGlobalSize(s_hGPUManager.getMaxWorkGroupSize(), W*H);
      if(program == null)
      {
         s_hGPUManager.appendSourceCode("GPU_BenchCond.cl");
         s_hGPUManager.addDefine("VAR", "2");
         program = s_hGPUManager.compileCode("BenchCond");
         if(program == null)
         {
            s_hGPUManager.release();
            return -2;
         }
      }

      //Get kernel of interest
      RvKernel kernel = s_hGPUManager.getKernel(strKernel);
      if(kernel == null)
      {
         s_hGPUManager.release();
         return -3;
      }

      //Create source buffer and fill it
      int[] srcBuff = new int[globalWorkSize];
      // Row-major fill: index i + j * W covers the first W * H = 14,000,000 entries. Any entries
      // past that stay 0.
      for(int j=0;j<H;j++)
         for(int i=0;i<W;i++)
            srcBuff[i+j*W] = 1;

      RvBuffer<IntBuffer> srcCLBuff = null;
      RvBuffer<IntBuffer> destCLBuff = null;
      try
      {
         //Allocate source/destination buffers
         srcCLBuff = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
         destCLBuff = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);

         //Source data
         srcCLBuff.write(srcBuff);

         //Kernel parameters
         kernel.rewind();
         kernel.putArg(W).putArg(H).putArg(srcCLBuff).putArg(destCLBuff);
      }
      catch(Exception ex)
      {
         Rvlog.logger.error("runCondition failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
         s_hGPUManager.releaseBuffer(srcCLBuff);
         s_hGPUManager.releaseBuffer(destCLBuff);
         return -1;
      }

      s_hGPUManager.sendBuffer(srcCLBuff, true);
      // The check uses the device's maximum work-group size even though runKernel passes 0 as
      // local size.
      if(globalWorkSize%s_hGPUManager.getMaxWorkGroupSize() != 0)
      {
         Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!");
         s_hGPUManager.release();
         return -4;
      }

      //----Run Kernels----

        // start timer
      long timeCalc = System.currentTimeMillis();

      //Run the kernel 20 times
      try {
         // The 20 runs are timed as one span, so the result is the total, not a per-run time.
         for(int i=0;i<20;i++)
            kernel.runKernel(0, globalWorkSize, 0);
      } catch(Exception ex) {
         Rvlog.logger.error("put1DRangeKernel failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -1;
      }

      // The timer stops only after queued work completes, so all 20 runs are included.
      s_hGPUManager.finish();
      long timeGPU = System.currentTimeMillis() - timeCalc;
      s_hGPUManager.receiveBuffer(destCLBuff, true);
      System.out.println("calc : GPU computing done in " + timeGPU + " ms");

      int[] destBuff = new int[W*H];

      //---- Cleanup ----
      s_hGPUManager.releaseBuffers();

      return timeGPU;
   }

   /**
    * BENCHMARK: Stencil checks
    * Compute if a depth buffer value is contained inside all the volumes listed
    * Demonstrate how much time is required to identify pixels inside stencil mask
    * Depth buffer and volume data are used by all processors (all-to-all)
    * Create output that contains a color code for each pixel
    * 1: 360-------
    * 2: 180-------
    * @param strKernel
    * @return run time in ms
    */
   public static long runContains(String strKernel)
   {
      //----CL code compiling and setup----
      CLProgram program = s_hGPUManager.getProgram();
      if(program == null)
      {
         s_hGPUManager.addDefine("NULL", "0");
         s_hGPUManager.appendSourceCode("GPU_Util.cl");
         s_hGPUManager.appendSourceCode("GPU_KERNEL_IdentifyImpactedPixels1.cl");
         s_hGPUManager.appendSourceCode("GPU_DistanceTo.cl");
         s_hGPUManager.appendSourceCode("GPU_Demolition.cl");
         s_hGPUManager.appendSourceCode("GPU_Collision.cl");
         program = s_hGPUManager.compileCode("runContains");
         if(program == null)
         {
            s_hGPUManager.release();
            return -2;
         }
      }

      //Get kernel of interest
      RvKernel kernel = s_hGPUManager.getKernel(strKernel);
      if(kernel == null)
      {
         s_hGPUManager.release();
         return -3;
      }

      //Load depth buffer
      String depthBufferKey = "D:\\DATA\\_TMP\\SAS_001\\IMG\\I_1 DEPTH.png";
      BufferedImage srcDepthBufferImage = RvUtilImage.load(depthBufferKey);
      srcDepthBufferImage = RvUtilImage.convertToARGB(srcDepthBufferImage);
                    
      //Process settings
      int depthW = srcDepthBufferImage.getWidth();
      int depthH = srcDepthBufferImage.getHeight();
      int globalWorkSize = s_hGPUManager.correctGlobalSize(kernel, depthW * depthH);

      //Model
      int numVols = 2; //Some DOBs
      // "180" runs a pair of pixels a work item, and its volumes take the demolition's layout (a
      // flag after the class ID) and a matrix record each (FLOATS_PER_MATRIX_RECORD floats)
      int twice = strKernel.equals("selectPixelsIntersectingVolList2") ? 2 : 1;
      // The writes below fill 4 + 2 * 24 = 52 bytes, which is len = 13 four-byte values. The
      // struct is the count, then six 4-byte fields per volume (seven for "180"). Adding a volume
      // means adding its fields here and bumping numVols.
      int len = 1 + numVols*(5 + twice); //Number of elements in struct
      // The 4x4 identity matrix has 1 on indices 0, 5, 10 and 15, so row- or column-major order
      // makes no difference.
      float[] srcMatrix = new float[16];
      srcMatrix[15] = 1.0f; //W#
      srcMatrix[10] = 1.0f;
      srcMatrix[5] = 1.0f;
      srcMatrix[0] = 1.0f;

      // One 28-byte record per work item, allocated for the kernel and never written from the
      // host.
      int stPixelRecord = RvGPUManager.STPIXELRECORD; //Number of bytes

      //---- Kernel arguments processing ----

      RvBuffer<FloatBuffer> rvbDest;
      RvBuffer<IntBuffer> rvbSrcDepth;
      RvBuffer<ByteBuffer> rvbVolParams;
      RvBuffer<FloatBuffer> rvbMtx;
      RvBuffer<ByteBuffer> rvbPixelRecords;
      RvBuffer<FloatBuffer> rvbMatrices;
      try
      {
         //Allocate buffers
         rvbDest = s_hGPUManager.createFloatBuffer(globalWorkSize, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
         // One ARGB int per pixel, seen by the kernel as 4 uchar channels.
         rvbSrcDepth = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
         rvbVolParams = s_hGPUManager.createByteBuffer(len, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
         rvbMtx = s_hGPUManager.createFloatBuffer(srcMatrix.length, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
         rvbPixelRecords = s_hGPUManager.createStructBuffer(globalWorkSize, stPixelRecord, CLMemory.Mem.READ_WRITE);
         // per volume: the identity to its system, its inverse, and 1 as it takes part
         rvbMatrices = s_hGPUManager.createFloatBuffer(numVols * RvGPUVolListManager.FLOATS_PER_MATRIX_RECORD, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
         for(int v=0;v<numVols;v++)
            rvbMatrices.getBuffer().put(srcMatrix).put(srcMatrix).put(1.0f);

         //Depth buffer
         DataBufferInt dataBuffInt = (DataBufferInt) srcDepthBufferImage.getRaster().getDataBuffer();
         rvbSrcDepth.write(dataBuffInt.getData());
      }
      catch(Exception ex)
      {
         Rvlog.logger.error("runContains failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
         s_hGPUManager.releaseBuffers();
         return -4;
      }

      //---- Kernel dosVols ----
      try
      {
         ByteBuffer buff = rvbVolParams.getBuffer();
         // The writes start at position 0. The final rewind leaves the position at 0 so the whole
         // struct is seen from the start.
         buff.rewind();
         buff.putInt(numVols); //Number of DOBs

         //Per DOB: hashcode, int value, center (3 floats), length

         //DOB0
         buff.putInt(3408); //Hashcode
         if(twice == 2) buff.putInt(1); //Demolished
         buff.putInt(4);
         buff.putFloat(2.0f); buff.putFloat(0);buff.putFloat(0); //Center (m)
         buff.putFloat(1.5f); //Length (m)

         //DOB1
         buff.putInt(3408); //Hashcode
         if(twice == 2) buff.putInt(1); //Demolished
         buff.putInt(4);
         buff.putFloat(0); buff.putFloat(0);buff.putFloat(0.5f); //Center (m)
         buff.putFloat(0.4999f); //Length (m)

         //End
         buff.rewind();
      }
      catch(Exception ex)
      {
         Rvlog.logger.error("dosVols failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
         return -1;
      }

      try {
         rvbMtx.write(srcMatrix);

         //1 global work item <-> 1 pixel
         // Set kernel parameters in sequence, starting with the first parameter.
         kernel.rewind();
         // Arguments are positional and must follow the kernel's parameter order. Any other order
         // binds buffers to the wrong parameters.
         if(twice == 2)
            kernel.putArg(rvbDest).putArg(rvbPixelRecords).putArg(rvbSrcDepth).putArg(rvbVolParams).putArg(rvbMtx).putArg(rvbMatrices).putArg(depthW).putArg(depthH);
         else
            kernel.putArg(rvbDest).putArg(rvbSrcDepth).putArg(rvbVolParams).putArg(rvbPixelRecords).putArg(rvbMtx).putArg(depthW).putArg(depthH);
      }
      catch(Exception ex)
      {  Rvlog.logger.error("putArg failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -1;  }

      //Send some buffers to GPU
      s_hGPUManager.sendBuffer(rvbSrcDepth, false);
      s_hGPUManager.sendBuffer(rvbMtx, false);
      s_hGPUManager.sendBuffer(rvbVolParams, false);
      s_hGPUManager.sendBuffer(rvbMatrices, false);

      // start timer
      long timeCalc = System.currentTimeMillis();

      //---- Run the kernel ----
      try {
            kernel.runKernel(0, s_hGPUManager.correctGlobalSize(kernel, depthW * depthH / twice), 0);
      } catch(Exception ex) {
            Rvlog.logger.error("put1DRangeKernel failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -1; }

      // The timer stops once queued work completes. The blocking receive below is outside the
      // measured span.
      s_hGPUManager.finish();
      long timeGPU = System.currentTimeMillis() - timeCalc;
      System.out.println("calc : GPU computing done in " + timeGPU + " ms");

      //Recover buffer from GPU to RAM
      s_hGPUManager.receiveBuffer(rvbDest, true);

      //View what we got
      BufferedImage depthMask = new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB);
      FloatBuffer buffFloat = rvbDest.getBuffer();
      // i walks the image row-major. With depthW = 640, i = 1300 gives row 2 and col 20.
      for(int i=0;i<depthW*depthH;i++)
      {
         float val = buffFloat.get(i);
         int row = i/depthW;
         int col = i%depthW;
         // Zero is tested first, and -0.0f also equals 0 so it maps to black. The infinities must
         // be tested before the > 0 and < 0 branches, which would otherwise catch them. NaN fails
         // every comparison, so its test has to come after all of them.
         if(val == 0)
            depthMask.setRGB(col, row, Color.BLACK.getRGB());
         else if(val == Float.POSITIVE_INFINITY)
            depthMask.setRGB(col, row, Color.CYAN.getRGB());
         else if(val == Float.NEGATIVE_INFINITY)
            depthMask.setRGB(col, row, Color.RED.getRGB());
         else if(val > 0)
            depthMask.setRGB(col, row, Color.GREEN.getRGB());
         else if(val < 0)
            depthMask.setRGB(col, row, Color.YELLOW.getRGB());
         else if(Float.isNaN(val))
            depthMask.setRGB(col, row, Color.GRAY.getRGB());
         else
            depthMask.setRGB(col, row, Color.WHITE.getRGB()); //No detection
      }
      //Release buffers
      s_hGPUManager.releaseBuffer(rvbDest);
      s_hGPUManager.releaseBuffer(rvbSrcDepth);
      s_hGPUManager.releaseBuffer(rvbVolParams);
      s_hGPUManager.releaseBuffer(rvbMtx);
      s_hGPUManager.releaseBuffer(rvbPixelRecords);
      s_hGPUManager.releaseBuffer(rvbMatrices);

      //Save bitmap to file
      Path dir = RvUtilFile.getPath("D:\\DATA\\_TMP");
      RvUtilImage.saveImage(depthMask,
                        dir.resolve(new StringBuilder("DEMO_DEPTH_MASK").append(twice).append(ImageFileExt.PNG.getDotExt()).toString()),
                        ImageFileExt.PNG);

      return timeGPU;
   }

   /**
    * Benchmark: chained kernel execution time
    * @param strKernel
    * @return
    */
   public static long runBenchTree(final String strKernel)
   {
      //---- Compile code ----
      int iGlobalSize = 1024 * 16384;

      //Use default work group size as local size
      CLProgram program = s_hGPUManager.getProgram();
      if(program == null)
      {
         s_hGPUManager.releaseCode();
         s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");
         s_hGPUManager.appendSourceCode("GPU_Bench.cl");
         s_hGPUManager.addDefine("UTIL", "1");
         program = s_hGPUManager.compileCode("runBenchTree");
         if(program == null)
         {  Rvlog.logger.error("ERROR: CL compilation failed.");  return -1;  }
      }

      //Get kernels
      RvKernel knlAdd = s_hGPUManager.getKernel("scalarAdd");
      RvKernel knlMult = s_hGPUManager.getKernel("benchMult");
      s_hGPUManager.getKernel("add");
      iGlobalSize = s_hGPUManager.correctGlobalSize(knlAdd, iGlobalSize);

      // The timer starts before allocation, so the returned time covers allocation, four host-side
      // fills, the transfers and all kernel runs.
      long timeStart = System.currentTimeMillis();
      RvBuffer<IntBuffer> srcCLBuff, tempCLBuff;
      try
      {
         srcCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
         tempCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
      }
      catch(Exception ex)
      {
         Rvlog.logger.error("runBenchTree allocation failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
         s_hGPUManager.releaseBuffers();
         return -4;
      }

      //---- Execute ----
      for(int i=0;i<4;i++)
      {
         System.out.printf("%d, ", i);
         IntBuffer srcBuff = srcCLBuff.getBuffer();
         srcBuff.rewind();
         // Absolute put(j, 0) leaves the buffer position untouched.
         for(int j=0;j<iGlobalSize;j++)
            srcBuff.put(j, 0);
         try
         {
            //Define arguments for kernels
            final int scalar = 1;
            knlAdd.rewind();
            knlAdd.setArg(0, scalar);
            knlAdd.setArg(1, srcCLBuff);

            knlMult.rewind();
            knlMult.setArg(0, scalar*2);
            knlMult.setArg(1, srcCLBuff);
         }
         catch(Exception ex) {  Rvlog.logger.error("Set args failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -3;  }
         s_hGPUManager.sendBuffer(srcCLBuff, false);

         if(iGlobalSize%s_hGPUManager.getMaxWorkGroupSize() != 0)
         {  Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!"); s_hGPUManager.release(); return -4;  }

         //---- enqueue kernel ----
         try
         {
            knlAdd.runKernel(0, iGlobalSize, 0);
            knlMult.runKernel(0, iGlobalSize, 0);

            // knlAdd is pointed at tempCLBuff only for this third run. The rewind and setArg at
            // the top of the next iteration point it back at srcCLBuff.
            knlAdd.rewind();
            knlAdd.setArg(0, 1); knlAdd.setArg(1, tempCLBuff); //Run on temp buffer
            knlAdd.runKernel(0, iGlobalSize, 0);

            //Retrieve result
            s_hGPUManager.receiveBuffer(srcCLBuff, true);
         }
         catch(Exception ex) {  Rvlog.logger.error("OpenCL test failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));  return -3;  }
      }
      s_hGPUManager.releaseBuffer(tempCLBuff);
      s_hGPUManager.releaseBuffer(srcCLBuff);

      //---- Cleanup ----
      s_hGPUManager.releaseBuffers();

      return System.currentTimeMillis() - timeStart;
   }

   /**
    * Standard reduction VS efficient implementation
    * Efficient reduction using local memory
    * @param strKernel
    */
   public static long runBenchReduce(final String strKernel)
   {
      //---- Compile code ----
      int iGlobalSize = 2048;

      CLCommandQueue queue = s_hGPUManager.getCommandQueue();
      CLProgram program = s_hGPUManager.getProgram();
      if(program == null)
      {
         s_hGPUManager.releaseCode();
         s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");
         s_hGPUManager.appendSourceCode("GPU_Bench.cl");
         s_hGPUManager.addDefine("UTIL", "1");
         program = s_hGPUManager.compileCode("runBenchReduce");
         if(program == null)
         {  Rvlog.logger.error("ERROR: CL compilation failed."); return -2;  }
      }

      //Get kernels
      RvKernel knlScalarAdd = s_hGPUManager.getKernel("scalarAdd");
      RvKernel knlRedSum = s_hGPUManager.getKernel("reduceSum");
      iGlobalSize = s_hGPUManager.correctGlobalSize(knlScalarAdd, iGlobalSize);
      // With a maximum work-group size of 1024, this gives 256 items per group and 2048 / 256 = 8
      // groups, so 8 partial sums. A maximum below 4 gives 0 here, and the division below throws
      // ArithmeticException.
      int iGroupSize = s_hGPUManager.getMaxWorkGroupSize() / 4;
      int iNumGroups = iGlobalSize / iGroupSize;

      //---- Create data ----
      RvBuffer<IntBuffer> srcCLBuff, partialSums;
      try
      {
         srcCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
         partialSums = s_hGPUManager.createIntBuffer(iNumGroups, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
      }
      catch(Exception ex)
      {
         Rvlog.logger.error("runBenchReduce allocation failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
         s_hGPUManager.releaseBuffers();
         return -4;
      }

      //---- Execute ----
      try
      {
         //Define arguments for kernels
         knlScalarAdd.rewind();
         knlScalarAdd.putArg(1).putArg(srcCLBuff);

         knlRedSum.rewind();
         // The third argument has no host data. It reserves iGroupSize of local memory for the
         // in-group reduction.
         knlRedSum.putArg(srcCLBuff).putArg(partialSums).putNullArg(iGroupSize);
      }
      catch(Exception ex) {  Rvlog.logger.error("Set args failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -3;  }

      // start timer
      long timeStart = System.currentTimeMillis();
      try
      {
         s_hGPUManager.sendBuffer(srcCLBuff, true);

         // Both kernels use iGroupSize as local size, so iGlobalSize must be a multiple of it.
         // reduceSum then writes one value per group into partialSums.
         knlScalarAdd.runKernel(0, iGlobalSize, iGroupSize);
         knlRedSum.runKernel(0, iGlobalSize, iGroupSize);
      }
      catch(Exception ex) {  Rvlog.logger.error("Running kernel failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex)); return -4;  }
      // Kernel runs are queued, so finish() makes the timed span include their completion.
      queue.finish();

      long timeGPU = System.currentTimeMillis() - timeStart;

      //Retrieve result
      s_hGPUManager.receiveBuffer(partialSums, true);
      int iSum = 0;
      IntBuffer partial = partialSums.getBuffer();
      partial.rewind();

      // The total is accumulated in an int and wraps silently past Integer.MAX_VALUE.
      for(int j=0;j<iNumGroups;j++)
      {
         int iVal = partial.get(j);
         System.out.printf("%d, ", iVal);
         iSum += iVal;
      }
      System.out.printf("Sum: %d, ", iSum);

      //---- Cleanup ----
      s_hGPUManager.releaseBuffers();

      System.out.println("GPU computing done in "+timeGPU+" ms");
      return timeGPU;
   }

   /**
    * Get the bytes of a float, most significant byte first
    * @param myFloat
    * @return
    */
   public static byte[] getStreamFloat(float myFloat)
   {
      // Big-endian byte order: 1.0f has bits 0x3F800000 and yields {0x3F, 0x80, 0x00, 0x00}.
      int i = Float.floatToIntBits(myFloat);
      byte[] b = new byte[4];
      b[0] = (byte) (i >> 24);
      b[1] = (byte) (i >> 16);
      b[2] = (byte) (i >> 8);
      b[3] = (byte) i;
      return b;
   }
}
