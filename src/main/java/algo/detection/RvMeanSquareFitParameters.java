/*
 * Holds the result of a least-squares fit of parameters to a point cloud: optimized parameters,
 * their uncertainties, the Hessian, residual statistics, point and outlier counts, a distance
 * histogram and a score. compute visits the selected points and lets addToFitResults collect
 * per-point scores and Hessian terms, then passes them to calculateMeanSquareFitResults.
 * getDescriptionAsList and toString write the state as "TAG:: value" lines, and fromString reads
 * the same tags back. The writer and the reader must therefore change together. Subclasses supply
 * classId, which is written out but not read back.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public abstract class RvMeanSquareFitParameters implements IRvMeanSquareFitter
{
	protected double				sumMeanSquare;

	/**
	 * Starts at positive infinity, so getScore returns that value until setScore or fromString
	 * assigns one.
	 */
	protected double				fitScoreMeanSquare = Double.POSITIVE_INFINITY;	// Score issu de la minimisation des moindres carrés

	protected double[]				incertitudes;									// Intervalles de confiance des parametres optimises
	
	protected double[]				parametresOptimises;	// Parametres optimises avec les points inliers

	protected double				ecartTypeResidus;
	
	/**
	 * Sized searchDim by searchDim by initialize; setHessian copies into it.
	 */
	protected double[][]			Hoptimum;		// Matrice hessienne de l'optimisation.

	protected int					nbPoints;
	
	protected int					nbOutliers;

	protected RvHistogram			distanceHistogram;

	/**
	 * Written as the MSFCLASSID line; fromString ignores that tag.
	 */
	public abstract int classId();

	/**
	 * Reallocates all three arrays filled with zeros, discarding earlier values; searchDim is the
	 * number of fitted parameters.
	 */
	public void initialize(int searchDim)
	{
		parametresOptimises = new double[searchDim];
		incertitudes = new double[searchDim];
		Hoptimum = new double[searchDim][searchDim];
	}

	public void compute(List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, double voxelApproxSize)
	{
		// The current parameters must already be set, because their length fixes the Hessian size
		// and every point is scored against them.
		double[] parameters = getParameters();
		double[] supportParams = calculateSupportParameters(parameters);
		
		int searchDim = parameters.length;
		
		// Recalcul des résidus pour chaque point trouvé
		List<Double> pointsScores = new ArrayList<Double>();
		// Shared with the per-point callback below, then handed with the scores to
		// calculateMeanSquareFitResults, whose second argument is passed as null.
		double[][] hessienne = new double[searchDim][searchDim];		// nombre d'inconnues à calculer = nb de parametres
		for (int i = 0 ; i < searchDim ; i++)
		{
			for (int j = 0 ; j < searchDim ; j++)
			{
				hessienne[i][j] = 0.0;
			}
		}
		
		// Boucle sur chaque point du nuage spatialindexing pour trouver les points qui doivent etre pris en compte pour les MC
		java.util.function.Consumer<IRvSpatialIndexingRecord> whatToDo = (rec) -> addToFitResults(rec, parameters, supportParams, pointsScores, hessienne);
		// Each visited point goes to the callback above, which receives the same parameter,
		// support-parameter and accumulator objects for every point.
		RvUtilPointCloud.forEachPoint(whatToDo, insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask, null, 0, null, voxelApproxSize, 1, false);

		calculateMeanSquareFitResults(pointsScores, null, hessienne);
	}

	@Override
	public void setParameters(double[] val)
	{
		// Allocates only on first use; after that, values are copied into the existing array, so
		// val must not be longer than it, and a shorter val leaves trailing entries unchanged.
		if (parametresOptimises == null)			{	parametresOptimises = new double[val.length];			}
			
		for (int i = 0 ; i < val.length ; i++)
		{
			parametresOptimises[i] = val[i];
		}
	}

	@Override
	public double[] getParameters(){	return parametresOptimises;	}

	@Override
	public void setSumMeanSquare(double val){	sumMeanSquare = val;	}

	@Override
	public void setResidualStandardDeviation(double val){	ecartTypeResidus = val;	}
	
	@Override
	public void setUncertainties(double[] val)
	{
		// Writes into the array made by initialize; a val longer than that array throws.
		for (int i = 0 ; i < val.length ; i++)
		{
			incertitudes[i] = val[i];
		}
	}

	@Override
	public void setNbPoints(int val){ nbPoints = val; }
	
	@Override
	public void setNbOutliers(int val){ nbOutliers = val; }

	@Override
	public void setDistanceHistogram(RvHistogram histo){ distanceHistogram = histo; }

	@Override
	public double	getSumMeanSquare(){	return sumMeanSquare;	}
	
	@Override
	public int getNbOutliers(){ return nbOutliers; }
	
	@Override
	public int getNbPoints(){ return nbPoints; }
	
	@Override
	public RvHistogram		 getDistanceHistogram(){ return distanceHistogram; }

	@Override
	public double			getScore(){ return fitScoreMeanSquare; }

	@Override
	public void setHessian(double[][] val)
	{
		// Same copy rule as setParameters: val is read as a square of val.length rows and columns,
		// and one larger than the existing matrix throws.
		if (Hoptimum == null)			{	Hoptimum = new double[val.length][val.length];		}

		for (int i = 0 ; i < val.length ; i++)
		{
			for (int j = 0 ; j < val.length ; j++)
			{
				Hoptimum[i][j] = val[i][j];
			}
		}
	}
	
	@Override
	public void setScore(double val)
	{
		fitScoreMeanSquare = val;
	}

	@Override
	public String toString()
	{
		List<String> lines = getDescriptionAsList();
		return String.join("\n", lines);
	}

	public void fromString(String[] lines)
	{
		// Null or empty input leaves every field untouched.
		if (RvUtil.isNullOrEmpty(lines))
		{
			return;
		}

		int searchDim = 0;
		String incertitudesAsString = "";
		String parametresOptimisesAsString = "";
		boolean bInsideHisto = false;
		List<String> histoDescAsLines = null;

		String line = null;
		
		for (int i = 0 ; i < lines.length ; i++)
		{
			line = lines[i];

			// "MSFnbPoints:: 42" splits into "MSFnbPoints" and " 42", which reads as 42 after
			// trim. "MSFhistoBEGIN::" yields one piece because Java drops trailing empty strings,
			// so dataStr is empty; lines with more than one separator also get an empty dataStr.
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = (tmpSplit.length == 2 ? tmpSplit[1] : "");

			// les tags connus ne sont jamais ajoutes a l'histogramme
			switch (tag)
			{
				// Scalars are stored as soon as they are read, while the two arrays are kept as
				// text until searchDim is known, so tag order does not matter.
				case "MSFsearchDim"				: 	if (bInsideHisto == false){ searchDim = Integer.parseInt(dataStr.trim()); } 	continue;
				case "MSFnbPoints"				: 	if (bInsideHisto == false){ nbPoints = Integer.parseInt(dataStr.trim()); } 		continue;
				case "MSFnbOutliers"			:	if (bInsideHisto == false){ nbOutliers= Integer.parseInt(dataStr.trim()); } 	continue;
				case "MSFsumMeanSquare"			:	if (bInsideHisto == false){ sumMeanSquare= Double.parseDouble(dataStr.trim()); } 	continue;
				case "MSFecartTypeResidus"		:	if (bInsideHisto == false){ ecartTypeResidus= Double.parseDouble(dataStr.trim()); } 	continue;
				case "MSFfitScoreMeanSquare"	:	if (bInsideHisto == false){ fitScoreMeanSquare= Double.parseDouble(dataStr.trim()); } continue;

				case "MSFincertitudes"			:	if (bInsideHisto == false)
													{
														incertitudesAsString = dataStr.trim(); 
													}
													continue;

				case "MSFparametresOptimises"	:	if (bInsideHisto == false)
													{
														parametresOptimisesAsString = dataStr.trim(); 
													}
													continue;

				// A new list is opened at each BEGIN, so only the last histogram block survives.
				case "MSFhistoBEGIN"			: 	bInsideHisto = true; histoDescAsLines = new ArrayList<String>(); continue;
				case "MSFhistoEND"				: 	bInsideHisto = false; continue;
			}

			// traiter si besoin l'histogramme
			if (bInsideHisto == true)
			{
				histoDescAsLines.add(dataStr.trim());
			}
		}

		// Without a positive searchDim the arrays and histogram keep their old values, even if
		// their tags were present.
		if (searchDim > 0)
		{
			// Reallocation zeroes the arrays, so entries the text does not supply end up as 0.
			initialize(searchDim);

			if (!RvUtil.isNullOrEmpty(incertitudesAsString))
			{
				String strSplit[] = incertitudesAsString.split(",");
				for (int i = 0 ; i < strSplit.length ; i++)
				{
					// More comma-separated values than searchDim throws
					// ArrayIndexOutOfBoundsException.
					incertitudes[i] = Double.parseDouble(strSplit[i].trim());
				}
			}

			if (!RvUtil.isNullOrEmpty(parametresOptimisesAsString))
			{
				String strSplit[] = parametresOptimisesAsString.split(",");
				for (int i = 0 ; i < strSplit.length ; i++)
				{
					parametresOptimises[i] = Double.parseDouble(strSplit[i].trim());
				}
			}

			if (!RvUtil.isNullOrEmpty(histoDescAsLines))
			{
				// The histogram is rebuilt from the collected lines joined with newlines.
				distanceHistogram = RvHistogram.createFrom(String.join("\n", histoDescAsLines));
			}
		}
	}
						
	public void fromString(String description)
	{
		// Accepts the text produced by toString, which joins the lines with "\n".
		fromString(description.split("\n"));
	}
													
	public List<String> getDescriptionAsList()
	{
		// The parameter array length drives both the searchDim line and how many uncertainties are
		// written.
		int searchDim = (parametresOptimises != null ? parametresOptimises.length : 0);
		List<String> lines = new ArrayList<String>();

		// Each line is "TAG:: value"; fromString removes the space after the separator with trim.
		lines.add("MSFCLASSID:: " + classId());
		lines.add("MSFsearchDim:: " + searchDim);
		lines.add("MSFnbPoints:: " + nbPoints);
		lines.add("MSFnbOutliers:: " + nbOutliers);
		lines.add("MSFsumMeanSquare:: " + sumMeanSquare);
		lines.add("MSFecartTypeResidus:: " + ecartTypeResidus);
		lines.add("MSFfitScoreMeanSquare:: " + fitScoreMeanSquare);

		if (incertitudes != null)
		{
			String incertitudesText = "";
			// The uncertainties array must hold at least as many entries as there are parameters.
			for (int i = 0 ; i < searchDim ; i++)
			{
				incertitudesText += incertitudes[i];
				if (i < searchDim - 1)					{	incertitudesText += ",";					}
			}
			lines.add("MSFincertitudes:: " + incertitudesText);
		}

		if (parametresOptimises != null)
		{
			String parametresText = "";
			for (int i = 0 ; i < searchDim ; i++)
			{
				// Parameters {1.0, 2.5} give "1.0,2.5" with no trailing comma, which fromString
				// splits back on commas.
				parametresText += parametresOptimises[i];
				if (i < searchDim - 1)					{	parametresText += ",";					}
			}
			lines.add("MSFparametresOptimises:: " + parametresText);
		}

		if (distanceHistogram != null)
		{
			// Markers with empty values bracket the histogram lines so that fromString collects
			// them for RvHistogram.createFrom.
			lines.add("MSFhistoBEGIN::");
			List<String> histoDescAsLines = distanceHistogram.getDescriptionAsList();
			lines.addAll(histoDescAsLines);
			lines.add("MSFhistoEND::");
		}

		return lines;
	}
}
