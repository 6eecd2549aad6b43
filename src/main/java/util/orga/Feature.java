/*
 * Keeps one constant per licensable or optional program feature, each with a display name, a
 * translation key for its description, a starting licence flag and, for some, plugin classes it
 * needs. Availability has two layers: setAllowed stores the licence flag and caches whether the
 * feature is allowed, not locked by site mode and backed by its plugins, while isAvailable
 * combines that cache with isEnabledConfig, which is read on every call. Many constants override
 * these methods so that one feature depends on others at query time, and some setAllowed overrides
 * grant further features in a cascade. The cache is rebuilt only by setAllowed or
 * resetAvailability, so a change in site mode or installed plugins shows up only after one of them
 * runs again.
 */
package util.orga;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import demolition.RvDemoManager;

import java.util.stream.Stream;

import plugin.PluginManager;

import util.RvDebug;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;

/**
 * Constants take a display name, a translation key, the licence flag they start with and, for
 * some, a ';'-separated list of plugin class names.
 */
public enum Feature {
    DebugMode ("DebugMode", "RvFunctionManager.ttc.debugMode", false), 
    /**
     * The empty setAllowed override means neither setAllowed nor setAllowedExt changes SafeMode's
     * flag, so it keeps its starting value of false.
     */
    SafeMode ("SafeMode", "RvFunctionManager.ttc.safeMode", false) {
        @Override protected void setAllowed(boolean b) { }
    },
    POCFeatures ("POC", "RvFunctionManager.ttc.POCFeatures", false) {
        // Unlike most overrides this widens availability: the result is false only when the normal
        // check fails and the program is not in a development environment, so a development
        // environment always gets these features.
        @Override public boolean isAvailable() {
            return !super.isAvailable() && !RvDebug.isDevelopmentEnvironment() ?false:true;
        }
    },
    OCL ("OpenCL", "RvFunctionManager.ttc.openCL", true) {
        // Available only when the normal check passes and SafeMode is not allowed; DEMOL_VIEW and
        // COLLISION in turn depend on this result.
        @Override public boolean isAvailable() {
            return super.isAvailable() && !SafeMode.isAllowed() ?true:false;
        }
    },
    OCR ("OCR", "RvFunctionManager.ttc.OCR", true) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !SafeMode.isAllowed() ?true:false;
        }
    },
    BrowseFor_MySurveyXMLFile("BrowseXMLProject", "RvFunctionManager.ttc.licBrowseXML", true),
    Export("Export", "RvFunctionManager.ttc.licExport", false),
    Import("Import", "RvFunctionManager.ttc.licImport", false),
    Sharing("Sharing", "RvFunctionManager.ttc.licSharing", false),
    Subscription("Subscription", "RvFunctionManager.ttc.licSubscription", false),
    Model3DLibrary("Model3DLibrary", "RvFunctionManager.ttc.licModel3D", false),
    view3D("view3D", "RvFunctionManager.ttc.licView3D", false) {
            // Hidden whenever TOUCH_SCREEN is available; the same test appears on several
            // constants below.
            @Override public boolean isAvailable() {
                return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ?true:false;
            }
    },
    PROP_MAN("PROP_MAN", "RvFunctionManager.ttc.propMan", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ?true:false;
        }
    },
    POINT_CLOUD("POINT_CLOUD", "RvFunctionManager.ttc.pointCloud", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ?true:false;
        }
    },
    DEMOL_VIEW("Demolition View", "RvFunctionManager.ttc.Demolition", false) {
        // Adds live conditions to the config check rather than to the cached value: the demolition
        // manager must be enabled and OCL available, both read on every isAvailable call.
        @Override protected boolean isEnabledConfig() {
            return super.isEnabledConfig() && RvDemoManager.isEnabled() && OCL.isAvailable() ?true:false;
        }
    },
    DEMOL_EDIT("Demolition Editor", "RvFunctionManager.ttc.DemolitionEdit", false) {
        // Also needs DEMOL_VIEW and POINT_CLOUD to be available, so POINT_CLOUD's touch-screen
        // rule hides the editor too.
        @Override public boolean isAvailable() {
            return super.isAvailable() && DEMOL_VIEW.isAvailable() && POINT_CLOUD.isAvailable() ?true: false;
        }
        
        // Reuses DEMOL_VIEW's config check, so the editor also needs the demolition manager and
        // OCL, and it is switched off in site mode at query time.
        @Override protected boolean isEnabledConfig() {
            return super.isEnabledConfig() && !RvProjectManager.isSiteMode() && DEMOL_VIEW.isEnabledConfig();
        }
    },
    COLLISION("Collision", "RvFunctionManager.ttc.Collision", false) {
        // Site mode is tested live here, unlike the cached site-mode lock in calcAvailability,
        // which covers only PLATINE_DETECTION, PLANNING and RFTAG.
        @Override public boolean isAvailable() {
            return super.isAvailable() && !RvProjectManager.isSiteMode() && OCL.isAvailable() ? true : false;
        }
    },
    EXPORT_EDF_DIPDE("ExportEDFDIPDE", "RvFunctionManager.ttc.exportEDF", false),
    IMPORT_DATAL("ImportDATAL", "RvFunctionManager.ttc.importDATAL", false),
    CUSTOM_RULES("CustomRules", "RvFunctionManager.ttc.CustomRules", false) {
        // Requires the RVM import format to be available as well.
        @Override public boolean isAvailable() {
            return  super.isAvailable() && ImportFormat_RVM.isAvailable() ? true : false;
        }
    },
    UHDMode ("UHDMode", "RvFunctionManager.ttc.licUHD", false),
    EPCMode("EPCMode", "RvFunctionManager.ttc.licEPC", false), 
    PLATINE_DETECTION("Detection Platines", "RvFunctionManager.ttc.DACModule", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false;
        }
    },
    ReadUserFrontend("ReadWriteUserConfig", "RvFunctionManager.ttc.frontendReading", true),
    ReadFromDatabase("ReadFromDatabase", "RvFunctionManager.ttc.databaseReading", true),
    SaveInDatabase("SaveInDatabase", "RvFunctionManager.ttc.databaseSaving", true),
    AllowModuleIntegration("AllowModuleIntegration", "RvFunctionManager.ttc.ModuleIntegration", true),
    ObjectCreation("ObjectCreation", "RvFunctionManager.ttc.ObjectCreation", true),
    VolumeObjectCreation("VolumeObjectCreation", "RvFunctionManager.ttc.VolumeObjectCreation", true),
    AnnotationLibrary("AnnotationLibrary", "RvFunctionManager.ttc.AnnotationLibrary", true),
    SVGIconDisplay("SVGIconDisplay", "RvFunctionManager.ttc.SVGiconDisplay", false),
    SitemapEditing("SitemapEditing", "RvFunctionManager.ttc.SiteMapEditing", true),
    GroupOrganization("GroupOrganization", "RvFunctionManager.ttc.GroupOrganization", true),
    TieToDomain("TieToDomain", "RvFunctionManager.ttc.TieToDomain", false),
    ImportPanoramicImages("ImportPanoramicImages", "RvFunctionManager.ttc.ImportPanoramicImages", false),
    ImportPointList("ImportPointList", "RvFunctionManager.ttc.ImportPointList", false),
    Sharing2All("Sharing2All", "RvFunctionManager.ttc.licSharing2All", false),
    Subscribe2All("Subscribe2All", "RvFunctionManager.ttc.licSubscribe2All", false), 
    ImportFormat_RVM("ImportFormat_RVM", "RvFunctionManager.ttc.licImportFormat_RVM", false),
    ExportFormat_RVM("ExportFormat_RVM", "RvFunctionManager.ttc.licExportFormat_RVM", false),
    ExportFormat_PDMS_RF("ExportFormat_PDMS_RF", "RvFunctionManager.ttc.licExportFormat_PDMS", false),
    ExportFormat_CSV("ExportFormat_CSV", "RvFunctionManager.ttc.licExportFormat_CSV", false),
    ExportFormat_XML("ExportFormat_XML", "RvFunctionManager.ttc.licExportFormat_XML", false),
    ImportFormat_OBJ("ImportFormat_OBJ", "RvFunctionManager.ttc.licImportFormat_OBJ", false),
    ExportFormat_OBJ("ExportFormat_OBJ", "RvFunctionManager.ttc.licExportFormat_OBJ", false),
    /**
     * From here constants carry a plugin id; this one, for example, is available only when allowed
     * and the plugin manager reports plugin.cadex.CadExPlugin installed.
     */
    ImportFormat_STEP("ImportFormat_STEP", "RvFunctionManager.ttc.licImportFormat_STEP", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_STEP("ExportFormat_STEP", "RvFunctionManager.ttc.licExportFormat_STEP", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_IFC("ImportFormat_IFC", "RvFunctionManager.ttc.licImportFormat_IFC", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_IFC("ExportFormat_IFC", "RvFunctionManager.ttc.licExportFormat_IFC", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_STL("ImportFormat_STL", "RvFunctionManager.ttc.licImportFormat_STL", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_STL("ExportFormat_STL", "RvFunctionManager.ttc.licExportFormat_STL", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_VRML("ImportFormat_VRML", "RvFunctionManager.ttc.licImportFormat_VRML", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_VRML("ExportFormat_VRML", "RvFunctionManager.ttc.licExportFormat_VRML", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_COLLADA("ImportFormat_COLLADA", "RvFunctionManager.ttc.licImportFormat_COLLADA", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_COLLADA("ExportFormat_COLLADA", "RvFunctionManager.ttc.licExportFormat_COLLADA", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_PARASOLID("ImportFormat_PARASOLID", "RvFunctionManager.ttc.licImportFormat_PARASOLID", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_PARASOLID("ExportFormat_PARASOLID", "RvFunctionManager.ttc.licExportFormat_PARASOLID", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_SOLIDWORKS("ImportFormat_SOLIDWORKS", "RvFunctionManager.ttc.licImportFormat_SOLIDWORKS", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_FBX("ImportFormat_FBX", "RvFunctionManager.ttc.licImportFormat_FBX", false, "plugin.cadex.CadExPlugin"),
    ExportFormat_FBX("ExportFormat_FBX", "RvFunctionManager.ttc.licExportFormat_FBX", false, "plugin.cadex.CadExPlugin"),
    ImportFormat_DXF("ImportFormat_DXF", "RvFunctionManager.ttc.licImportFormat_DXF", false, "plugin.cadex.CadExPlugin"),
    Viewport("Viewport", "RvFunctionManager.ttc.Viewport", false),
    ImportFormat_E57("ImportFormat_E57", "RvFunctionManager.ttc.licImportFormat_E57", false),
    MYG_MYJ("MYG_MYJ", "RvFunctionManager.ttc.MYG_MYJ", false),
    LICENCE_AGREEMENT("LICENCE_AGREEMENT", "RvFunctionManager.ttc.LICENCE_AGREEMENT", true),
    ImportAutoload("ImportAutoload", "RvFunctionManager.ttc.ImportAutoload", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false;  }
    },
    ImportBoxList("ImportBoxList", "RvFunctionManager.ttc.ImportBoxList", false),
    ProjectEditing("ProjectEditing", "RvFunctionManager.ttc.ProjectEditing", false),
    ProjectCreation("ProjectCreation", "RvFunctionManager.ttc.ProjectCreation", false),
    ProjectCrypting("ProjectCrypting", "RvFunctionManager.ttc.ProjectCrypting", false),
    ProjectUnCrypting("ProjectUnCrypting", "RvFunctionManager.ttc.ProjectUncrypting", false),
    PLANNING("PlanningPOC", "RvFunctionManager.ttc.ModulePlanning", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false;
        }
    },
    MY4D_EXTENDED("MY4D_EXTENDED", "RvFunctionManager.ttc.ModulePlanningExtended", false),
    MY4D_SIMPLE("MY4D_SIMPLE", "RvFunctionManager.ttc.ModulePlanningSimple", false),
    MY4D_STATIC("MY4D_STATIC", "RvFunctionManager.ttc.ModulePlanningStatic", false),
    RFTAG("RFTAG", "RvFunctionManager.ttc.licRFTagModule", false) {
        @Override public void setAllowed(boolean v) { 
            // Passing false touches only RFTAG itself; ExportFormat_PDMS_RF and ExportFormat_CSV
            // keep whatever flag they had.
            super.setAllowed(v);
            
            // allowing RF tagging module also allows the corresponding export formats
            if(v) ExportFormat_PDMS_RF.setAllowed(v);
            if(v) ExportFormat_CSV.setAllowed(v);
        }
        
        // RFTAG is also one of the features locked out by site mode in calcAvailability.
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false;  }
    },
    SMART_ONLY("SMART_ONLY", "RvFunctionManager.ttc.SMART_ONLY", false) {
        @Override public void setAllowedExt(boolean b) {
            // LICENCE_AGREEMENT is set to the opposite of b before SMART_ONLY itself, so turning
            // smart mode off restores the licence agreement, while ImportAutoload and
            // BrowseFor_MySurveyXMLFile are not restored.
            LICENCE_AGREEMENT.setAllowedExt(!b);
            super.setAllowedExt(b);
        }
        
        @Override
        public boolean isAllowed() {
            if (super.isAllowed()) {
                // disable features in smart version
                LICENCE_AGREEMENT.setAllowedExt(false);
                ImportAutoload.setAllowedExt(false);
                BrowseFor_MySurveyXMLFile.setAllowedExt(false);
                return true;
            } else return false;
        }
    },
    ProtectedProjectReading("ProtectedProjectReading", "RvFunctionManager.ttc.ProtectedProjectReading", false),
    
    VIDEORECORDING("VIDEORECORDING", "RvFunctionManager.ttc.ModuleVideoRecording", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false;
        }
    },
    ENHANCED_SCREENSHOT("ENHANCED_SCREENSHOT", "RvFunctionManager.ttc.enhancedScreenshot", false),
    TOUCH_SCREEN("TOUCH_SCREEN", "RvFunctionManager.ttc.touchScreen", true) {
        // Reads the current configuration's touch-panel mode on each call, so every feature that
        // tests TOUCH_SCREEN.isAvailable follows a configuration change without a cache reset.
        @Override public boolean isEnabledConfig() {
            return  super.isEnabledConfig() && RvConfiguration.getcurrent().touchPanelModeActivated() ? true : false;
        }
    },
    Piping("Piping", "RvFunctionManager.ttc.PipingDetection", false) {
        // Piping, AutoDetection and CloudSegmentation all require POINT_CLOUD, so they also vanish
        // in touch-screen mode.
        @Override public boolean isAvailable() {
            return super.isAvailable() && POINT_CLOUD.isAvailable() ? true : false;
        }
    },
    AutoDetection("AutoDetection", "RvFunctionManager.ttc.AutoDetection", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && POINT_CLOUD.isAvailable() ? true : false;
        }
    },
    CloudSegmentation("CloudSegmentation", "RvFunctionManager.ttc.CloudSegmentation", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && POINT_CLOUD.isAvailable() ? true : false;
        }
    },
    ObjectConstruction("ObjectConstruction", "RvFunctionManager.ttc.ObjectConstruction", false),
    attribute_rules_assemblies("attribute_rules_assemblies", "RvFunctionManager.ttc.attribute_rules_assemblies", false),
    MSCREATOR("MSCREATOR", "RvFunctionManager.ttc.MsCreator", false),
    MSCREATOR_SCAN("MSCREATOR_SCAN", "RvFunctionManager.ttc.MsCreatorScan", false),
    CADDEVIATION("CADDEVIATION", "RvFunctionManager.ttc.CadDeviationAnalysis", false) {
        @Override public boolean isAvailable() {
            return super.isAvailable() && !TOUCH_SCREEN.isAvailable() ? true : false  ;
        }
    },

    ALL_FORMATS_IO("ALL_FORMATS_IO", "RvFunctionManager.ttc.licExternalFormatsIO", false, "plugin.cadex.CadExPlugin") {
        @Override
        protected void setAllowed(boolean b) {
            super.setAllowed(b);
            
            Import.setAllowed(b);
            Export.setAllowed(b);
            RvFunctionManager.includeFeatures_ExternalFormatIO(b);
        }
    },
    EVAL("EVAL", "RvFunctionManager.ttc.EVAL", false) {
        @Override public void setAllowed(boolean v) { 
            super.setAllowed(v);

            // The grant depends on EVAL being available after its own flag is set, which here
            // comes down to the flag being true, since EVAL has no plugins, no site-mode lock and
            // the default config check. Passing false does not revoke the fourteen features
            // granted below.
            if (this.isAvailable()) {
                Feature.UHDMode.setAllowed(true);
                Feature.SaveInDatabase.setAllowed(true);
                Feature.Export.setAllowed(true);
                Feature.Import.setAllowed(true);
                Feature.Sharing.setAllowed(true);
                Feature.Subscription.setAllowed(true);
                Feature.ImportAutoload.setAllowed(true);
                Feature.Model3DLibrary.setAllowed(true);
                Feature.view3D.setAllowed(true);
                Feature.AllowModuleIntegration.setAllowed(true);
                Feature.SitemapEditing.setAllowed(true);
                Feature.VIDEORECORDING.setAllowed(true);
                Feature.Piping.setAllowed(true);
                Feature.ProtectedProjectReading.setAllowed(true);

            }
        }
    },
    DAC_VIEWER("DAC_VIEWER", "RvFunctionManager.ttc.DACViewer", false);
        
    /**
     * Display name returned by getName and toString; it can differ from the constant name, as
     * DEMOL_VIEW shows as 'Demolition View'.
     */
    private String m_name = "";
    public String getName() { return m_name; }
    
    /**
     * Config hook read by isAvailable on every call; overrides add conditions that are not part of
     * the cached value.
     */
    protected boolean isEnabledConfig() { return true; }
    
    @Deprecated
    public void setAllowedExt(boolean b) { setAllowed(b); }
    
    /**
     * Licence flag, starting from the constructor's defaultAllowance.
     */
    private boolean m_bAllowedByLic = false;
    public boolean isAllowed() { return m_bAllowedByLic; }
    
    protected void setAllowed(boolean b) { 
        // The cache is rebuilt right after the flag changes, so isAvailable never reads a cache
        // built from the old flag.
        m_bAllowedByLic = b;
        resetAvailability();
    }
    
    /**
     * Cached result of calcAvailability, first filled by the constructor.
     */
    private boolean m_bAvailable = false;
    public boolean isAvailable() {
        // Combines the cached licence, site-mode and plugin result with the live config check;
        // many constants add further conditions on top of this.
        return m_bAvailable && isEnabledConfig() ? true : false;
        }
    
    /**
     * Public so callers can refresh the cache after site mode or plugin installation changes; it
     * returns the new cached value, which leaves out isEnabledConfig.
     */
    public final boolean resetAvailability() {
        m_bAvailable = calcAvailability();
        return m_bAvailable;
    }
    
    private String m_description = "";
    private String m_errorMessage = "";
    private String[] m_pluginIds; // plugin classes required for availability
    
    Feature(String name, String description, boolean defaultAllowance) {
        this(name, description, defaultAllowance, null);
    }

    Feature(String name, String description, boolean defaultAllowance, String pluginNames) {
        m_name = name;
        m_description = description;
        m_bAllowedByLic = defaultAllowance;
        // Plugin names are split on ';', so 'a;b' gives two ids that must both be installed; a
        // null argument leaves the array null.
        m_pluginIds = pluginNames == null ? null : pluginNames.split(";");

        // The error text is built once here from two translated fragments around the quoted,
        // translated description, and errorMessage formats it later.
        final String sErrorMessage2 = RvTranslation.getString("RvFunctionManager.ttc.licerrormessage2");
        m_errorMessage = RvTranslation.getString("RvFunctionManager.ttc.licerrormessage1") + " '"
                               + RvTranslation.getString(m_description) + "' " + sErrorMessage2;
        // The first cache is computed during construction, before setAllowed is ever called.
        resetAvailability();
    }
    
    private boolean calcAvailability() {
        // Uses the virtual isAllowed, so SMART_ONLY's side effects also run here.
        if (!isAllowed()) return false;
        
        // Site mode is read only when the cache is rebuilt; PLATINE_DETECTION, PLANNING and RFTAG
        // then stay unavailable until resetAvailability or setAllowed runs after site mode ends.
        if (RvProjectManager.isSiteMode())
            for (Feature feature : new Feature[]{ Feature.PLATINE_DETECTION, Feature.PLANNING, Feature.RFTAG}) // features locked in site mode
                if ( feature == this) return false; 
        
        return calcAllowedByPlugin();
    
    }
    
    private boolean calcAllowedByPlugin() {
        // Features built without plugin names need no plugin, so only the licence flag and site
        // mode decide for them.
        if (RvUtil.isNullOrEmpty(m_pluginIds)) return true;
        
        // Without a current app state the default plugin manager is asked; a null manager makes a
        // plugin-bound feature unavailable.
        RvAppState currentAS = RvAppState.getCurrent();
        PluginManager pluginGuy = currentAS != null ? currentAS.getPluginManager() : PluginManager.DEFAULT;
        if (pluginGuy == null) return false;
        
        for (String pn : m_pluginIds)         // all plugins have to be available
            if (!pluginGuy.IsPluginInstalled(pn)) return false;
        
        return true;
    }

    @Override public String toString() { return m_name; }
    /**
     * Boxed form of isAvailable, including all live checks.
     */
    public Boolean toBoolean() { return isAvailable() ; }
    public String getDescription() { 
        
        return RvTranslation.getString(m_description);
    }
    public String errorMessage() {
        // Fills the stored message with the licensed version's text through String.format.
        return String.format(m_errorMessage, RvFunctionManager.m_LicencedVersion.toString()); 
    }
    
    /**
     * With no arguments this returns true, as allMatch does on an empty stream; noneAvailable also
     * returns true then, and anyAvailable returns false.
     */
    public static boolean allAvailable(Feature ... features) {
        return Stream.of(features).allMatch(Feature::isAvailable);
    }

    public static boolean noneAvailable(Feature ... features) {
        return Stream.of(features).noneMatch(Feature::isAvailable);
    }

    public static boolean anyAvailable(Feature ... features) {
        return Stream.of(features).anyMatch(Feature::isAvailable);
    }
    
};
