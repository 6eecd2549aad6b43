/*
 * Decodes and builds the text keys used to query compliance and measurement values, such as
 * "ASK_IF_COMPLIANT_WIDTH_FRONT_PART[2]", and reads those values from an RvConfigurationManager.
 * The constructor splits a full key into flags, side, part index and reduced keys with the static
 * parsers, and askedKey assembles a key back from those pieces in a fixed suffix order.
 * getComplianceItem looks a key up, falling back to a key without the side and then to one without
 * side and part. isCompliant tests the numeric value it finds against an open range, folding
 * angles by π first.
 */
package orys.orga;

import tuples.Points;

import util.orga.RvConfigurationManager;

public class RvComplianceRequestDUS 
{

    /**
     * Bare field name left once every marker and the part suffix are stripped, e.g. "WIDTH".
     */
    public String   fieldKey ;
    public String   fullAskedKey;
    /**
     * Full key without _SHORTSTRING, _MILLI and the part suffix, but with its side marker kept.
     */
    public String   askedValueKey;
    public boolean  askCompliance;
    public boolean  askFullCompliance;
    public boolean  askTheoric;
    public boolean  shortString;
    public boolean  milli;
    /**
     * -1 for no side, 1 for front, 2 for back.
     */
    public int      iSide;
    /**
     * -1 when the key has no _PART[n] suffix, which the parser treats as all parts.
     */
    public int      partIndex;
    public boolean  isAngle;

    /**
     * Parses a full key once and keeps the results in public fields, which
     * getComplianceItem(manager, request) reads back.
     */
    public RvComplianceRequestDUS( String fullAskedKeyStr )
    {
        fullAskedKey = fullAskedKeyStr;

        /** First pass : init keys */
        askCompliance = fullAskedKey.contains("_IF_COMPLIANT");
        // Flags are found with contains, so markers may sit anywhere in the key and in any order;
        // "_IF_ALL_COMPLIANT" does not contain "_IF_COMPLIANT", so the two flags are set
        // independently.
        askFullCompliance= fullAskedKey.contains("_IF_ALL_COMPLIANT");
        askTheoric= fullAskedKey.contains("_THEO");
        iSide = -1;
        if(fullAskedKey.contains("_FRONT"))
        iSide = 1;
        // Checked after _FRONT, so a key carrying both markers ends up as back (2).
        if(fullAskedKey.contains("_BACK"))
        iSide = 2;
        // Throws NumberFormatException when the text inside _PART[...] is not an integer.
        partIndex = getPartIndexFromFullAskedKey(fullAskedKey);
        shortString = fullAskedKey.contains("_SHORTSTRING");
        milli = fullAskedKey.contains("_MILLI");
        fieldKey = getFieldKeyFromFullAskedKey(fullAskedKey);
        boolean bSided = true;
        boolean bParted = false;
        // Side is kept and the part dropped, so "ASK_X_BACK_PART[1]_MILLI" gives "ASK_X_BACK".
        askedValueKey = getAskedValueKeyFromFullAskedKey(fullAskedKey, bSided, bParted);				
        isAngle = fullAskedKey.contains("_ANGLE");

    }

    public static int getPartIndexFromFullAskedKey(String fullAskedKey)
    {
        int partIndex = -1;				//ALL
        String partInfoStr = "";
        if(fullAskedKey.contains("_PART["))
        {
                // Takes the text between the first "_PART[" and the next "]", e.g.
                // "ASK_W_MES_PART[3]_SHORTSTRING" gives 3.
                String[] tmpSplit = fullAskedKey.split("_PART\\[");

                partInfoStr = "_PART[";
                String str = tmpSplit[1];
                tmpSplit = str.split("\\]");
                str = tmpSplit[0];
                partIndex = Integer.parseInt(str);
                partInfoStr += str;
                partInfoStr += "]";
        }
        return partIndex;
    }

    /**
     * Returns the part suffix exactly as written, e.g. "_PART[3]", or an empty string when absent,
     * so callers can cut it out of a key with replace.
     */
    public static String getPartInfoStringFromFullAskedKey(String fullAskedKey)
    {
        String partInfoStr = "";
        if(fullAskedKey.contains("_PART["))
        {
                String[] tmpSplit = fullAskedKey.split("_PART\\[");

                partInfoStr = "_PART[";
                String str = tmpSplit[1];
                tmpSplit = str.split("\\]");
                str = tmpSplit[0];
                
                partInfoStr += str;
                partInfoStr += "]";
        }
        return partInfoStr;
    }


    /**
     * _SHORTSTRING and _MILLI are always removed; with bSided false the side markers go too, and
     * with bParted true the part suffix stays.
     */
    public static String getAskedValueKeyFromFullAskedKey(String fullAskedKey, boolean bSided, boolean bParted )
    {
        String askedValueKey = fullAskedKey;
        askedValueKey = askedValueKey.replace("_SHORTSTRING", "");
        askedValueKey = askedValueKey.replace("_MILLI", "");

        if(!bSided)
        {
            askedValueKey = askedValueKey.replace("_FRONT", "");
            askedValueKey = askedValueKey.replace("_BACK", "");
        }

        if(!bParted)
        {
                String partInfoStr = getPartInfoStringFromFullAskedKey(fullAskedKey);
                askedValueKey = askedValueKey.replace(partInfoStr, "");
        }
        return askedValueKey;
    }

    /**
     * Replacements act on substrings anywhere in the key, and "ASK_" goes before "IF_COMPLIANT_":
     * "ASK_IF_COMPLIANT_WIDTH_FRONT" becomes "IF_COMPLIANT_WIDTH" and then "WIDTH", and
     * "ASK_WIDTH_MES_PART[1]" gives "WIDTH".
     */
    public static String getFieldKeyFromFullAskedKey(String fullAskedKey)
    {
        String partInfoStr = getPartInfoStringFromFullAskedKey( fullAskedKey );

        String fieldKey = fullAskedKey;
        fieldKey = fieldKey.replace("_SHORTSTRING", "");
        fieldKey = fieldKey.replace("_MILLI", "");
        fieldKey = fieldKey.replace("_FRONT", "");
        fieldKey = fieldKey.replace("_BACK", "");
        fieldKey = fieldKey.replace("ASK_", "");
        fieldKey = fieldKey.replace("IF_COMPLIANT_", "");
        fieldKey = fieldKey.replace("IF_ALL_COMPLIANT_", "");
        fieldKey = fieldKey.replace("_THEO", "");
        fieldKey = fieldKey.replace("_MES", "");
        fieldKey = fieldKey.replace(partInfoStr, "");			

        return fieldKey;
    }


    /**
     * Builds the exact key string; manager lookups compare whole strings, so the suffix order
     * side, part, _SHORTSTRING, _MILLI must stay as written. Example: ("WIDTH", 1, 2, false,
     * false, false, true, true) gives "ASK_WIDTH_MES_FRONT_PART[2]_SHORTSTRING_MILLI".
     */
    public static String askedKey(String fieldKey, int iSide, int partIndex, boolean askTheoric, boolean askCompliance, boolean askFullCompliance, boolean bShortString, boolean bMilli)
    {
        /** Only localization */
        String key = "ASK";
        // Localization keys ignore the theoretical, compliance, short-string and milli flags.
        if( "IF_LOCALIZED".equals(fieldKey) )
        {
                key += "_IF_LOCALIZED";
                switch(iSide)
                {
                        case 1:
                                key += "_FRONT";
                                break;
                        case 2:
                                key += "_BACK";
                                break;
                        default:
                                break;
                }

                if(partIndex != -1)
                        key += "_PART[" + String.valueOf(partIndex) + "]";

                return key;
        }

        // Full-compliance keys leave out fieldKey, the _THEO/_MES marker and _MILLI.
        if( askFullCompliance )
        {
                key += "_IF_ALL_COMPLIANT";

                switch(iSide)
                {
                        case 1:
                                key += "_FRONT";
                                break;
                        case 2:
                                key += "_BACK";
                                break;
                        default:
                                break;
                }

                if(partIndex != -1)
                        key += "_PART[" + String.valueOf(partIndex) + "]";

                if(bShortString)
                        key += "_SHORTSTRING";

                return key;
        }

        if( askCompliance )
            key += "_IF_COMPLIANT";

        key += "_" + fieldKey;

        // Compliance keys, and fields whose name contains "delta" or "angle" in any case, get no
        // _THEO/_MES marker; otherwise askTheoric picks between the two.
        if( !askCompliance && !fieldKey.toLowerCase().contains("delta") && !fieldKey.toLowerCase().contains("angle") )
            key += askTheoric ? "_THEO" : "_MES";


        switch(iSide)
        {
            case 1:
            key += "_FRONT";
            break;
            case 2:
            key += "_BACK";
            break;
            default:
            break;
        }

        if(partIndex != -1)	
            key += "_PART[" + String.valueOf(partIndex) + "]";

        if(bShortString)
            key += "_SHORTSTRING";

        // _MILLI is never added to a compliance key.
        if( !askCompliance && bMilli )
            key += "_MILLI";

        return key;

    }

    /**
     * Same base as the one-argument overload plus side and part suffixes, e.g. ("WIDTH", 2, -1)
     * gives "ASK_IF_COMPLIANT_WIDTH_BACK".
     */
    public static String askedComplianceKey(String fieldKey, int iSide, int partIndex)
    {
            String key = askedComplianceKey( fieldKey );

            switch(iSide)
            {
                    case 1:
                            key += "_FRONT";
                            break;
                    case 2:
                            key += "_BACK";
                            break;
                    default:
                            break;
            }

            if(partIndex != -1)	
                    key += "_PART[" + String.valueOf(partIndex) + "]";


            return key;

    }

    public static String askedComplianceKey(String fieldKey)
    {
        // The case-insensitive match returns the full-compliance key whatever the case of
        // fieldKey.
        if( "IF_ALL_COMPLIANT".equalsIgnoreCase(fieldKey) )
            return "ASK_IF_ALL_COMPLIANT";

        String key = "ASK";
        key += "_IF_COMPLIANT";
        key += "_" + fieldKey;

        return key;
    }


    public static Object getComplianceItem( RvConfigurationManager complianceManager, String fieldKey, int iSide, int partIndex, boolean askTheoric, boolean askCompliance, boolean askFullCompliance, boolean bShortString, boolean bMilli )	
    {
        /** Try the sided and parted key first, then fall back to less specific keys */
        String askedKey = askedKey(fieldKey, iSide, partIndex, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);

        if(complianceManager.containsConfigurationItem(askedKey))
            return complianceManager.getConfigurationItem(askedKey);

        // The second try drops the side and the third drops side and part; when iSide and
        // partIndex are already -1 the same key is just tried again. Null comes back only if no
        // try matches.
        askedKey = askedKey(fieldKey, -1, partIndex, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);

            if(complianceManager.containsConfigurationItem(askedKey))
            return complianceManager.getConfigurationItem(askedKey);

        askedKey = askedKey(fieldKey, -1, -1, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);

            if(complianceManager.containsConfigurationItem(askedKey))
            return complianceManager.getConfigurationItem(askedKey);

        return null;
    }

    public static Object getComplianceItem( RvConfigurationManager complianceManager, RvComplianceRequestDUS request)
    {
        // Passes false for short-string and milli every time, so the request's shortString and
        // milli fields do not affect the lookup.
        return getComplianceItem(complianceManager, request.fieldKey, request.iSide, request.partIndex, request.askTheoric, request.askCompliance, request.askFullCompliance, false, false);
    }


    /**
     * Returns -1 on null input or when no item is stored, 1 when the value lies strictly between
     * thresholdRange.x and thresholdRange.y, and 0 otherwise.
     */
    public static int isCompliant(RvConfigurationManager complianceManager, String fieldKey, int iSide, int partIndex, Points.Point2d thresholdRange)
    {
        if(complianceManager == null || fieldKey == null || thresholdRange == null)
            return -1;


        // Queries with askTheoric false, so for a plain field the looked-up key ends in _MES.
        Object complianceItem = getComplianceItem(complianceManager, fieldKey, iSide, partIndex, false, false, false, false, false);	
        if(complianceItem == null)
            return -1;

        // The stored item must be a Double; any other type throws ClassCastException here.
        double val = (Double)complianceItem;                 
        String askedKey = RvComplianceRequestDUS.askedKey(fieldKey, iSide, partIndex, false, false, false, false, false);

        boolean bIsAngle = RvDUS.askedKeyIsAngle(askedKey);
        if(bIsAngle)
        {
            double val_corr = val;
            // A negative value is raised by π once, and a value above π is lowered by π until it
            // is at most π.
            if(val_corr < 0.0)
                val_corr += Math.PI;
            while(val_corr > Math.PI)
                val_corr -=Math.PI;

            if(val_corr > thresholdRange.x && val_corr < thresholdRange.y)				
                return 1;

            // Also tests the folded value minus π, so a range around zero matches values near π:
            // with val 3.1 and range (-0.1, 0.1), 3.1 fails but 3.1 - π ≈ -0.042 passes, giving 1.
            if((val_corr-Math.PI) > thresholdRange.x && (val_corr-Math.PI) < thresholdRange.y)				
                return 1;

            return 0;
        }
        else
        {
            if(val > thresholdRange.x && val < thresholdRange.y)				
                return 1;

            return 0;
        }
    }
}
