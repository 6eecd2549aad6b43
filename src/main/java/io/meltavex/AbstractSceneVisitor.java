/*
 * Walks a CAD scene graph of assemblies, instances and parts as a visitor. It hands each part's
 * geometry to the RvMeltaVexExplorer with the cumulative transformation, colour and texture
 * appearance in force at that point. Enter and leave calls keep several stacks in step:
 * transformations in myTrsfs, appearances pushed and popped on the explorer, per-element property
 * maps, and importable assemblies, which are checked by name on leave. Subclasses supply the
 * structure handling through the abstract hooks. The visitor also records the names of imported
 * assemblies and parts, counts parts for a progress bar and names geometry from the enclosing
 * instance or part.
 */
package io.meltavex;

import app.deitem.RvDEItem;

import cadex.Base_UTF16String;
import cadex.ModelData_Appearance;
import cadex.ModelData_Assembly;
import cadex.ModelData_BRepRepresentation;
import cadex.ModelData_FileTexture;
import cadex.ModelData_Instance;
import cadex.ModelData_Model;
import cadex.ModelData_Part;
import cadex.ModelData_PixMapTexture;
import cadex.ModelData_PolyRepresentation;
import cadex.ModelData_PropertyTable;
import cadex.ModelData_SceneGraphElement;
import cadex.ModelData_Texture;
import cadex.ModelData_TextureSet;
import cadex.ModelData_TextureVisitor;
import cadex.ModelData_Transformation;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import rv3D.Nullable;

import util.components.parsing.ParserRules;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvStringMap;

public abstract class AbstractSceneVisitor extends ModelData_Model.VoidElementVisitor
{
    /**
     * Identifies an entered assembly by its name and keeps the colour found for it, so VisitLeave
     * can check that the assembly being left is the one on top of the stack.
     */
    static final class AssemblyInfo
    {
        final String name ;
        final Color  color;
        
        public AssemblyInfo(ModelData_Assembly theAssembly)
        {
            color = RvMeltaVexExplorer.detectedColor(theAssembly);
            name = theAssembly.Name().toString();
        }
        
        public boolean is(ModelData_Assembly theAssembly)
        {
            return theAssembly.Name().toString().equals(name);
        }
    }
    
    protected abstract void addItemToCurrentLevel(RvDEItem dei,int itemtype);

    /**
     * Returns the file path recorded for the appearance by detectedTextures, or null when none was
     * recorded.
     */
    public final Path getTexturePath(ModelData_Appearance app)
    {
        return m_mapTexturePath.get(app);
    }
    
    protected abstract boolean providesTreeStructuredMSZ();
    
    protected abstract void pushToStructureGroup(String name,Color color);
    
    /**
     * Appearance to texture file; TextureVisitorExtension writes to this same map.
     */
    protected final Map<ModelData_Appearance,Path> m_mapTexturePath = new HashMap<>();
    protected final Stack<RvStringMap> m_attributes = new Stack<>();
    private String m_nameOfCurrentInstance;
    protected final RvMeltaVexExplorer m_explorer;
    private Stack<AssemblyInfo> m_assemblyStack = new Stack<>();
    public final List<String> importedAssemblys = new ArrayList<>();
    protected RvStringMap m_lastAssemblyAttributes;
    protected final OutputIndentor m_sysoutIndentor = new OutputIndentor(0);
    /**
     * needed for progressbar
     */
    private int m_currentPartIndex = 0;
    public List<String> importedParts = new ArrayList<>();
    /**
     * Cumulative transformations from the root down to the current element. peek is called on it
     * before anything is pushed, so it must hold a base transformation before the first instance
     * or part is visited, or Stack.peek throws EmptyStackException.
     */
    protected final Stack<ModelData_Transformation> myTrsfs = new Stack<ModelData_Transformation>();
    protected final Stack<RvIOCADExLoader.GroupPair> m_positionOnGroupTree = new Stack<>();
    protected String m_partName = "";

    protected String getVersionIdMSZ()
    {
        return m_explorer.getVersionIdMSZ();
    }
    
    protected String getFormatMSZ()
    {
        return m_explorer.getFormatMSZ();
    }

    protected AbstractSceneVisitor(RvMeltaVexExplorer explorer)
    {
        m_explorer = explorer;
    }

    protected final ModelData_Transformation CurrentTransformation()
    {
        return myTrsfs.peek();
    }
    
    /**
     * Type ids that VisitElement compares against TypeId() to tell the three element kinds apart.
     */
    static final int ASSEMBLY = ModelData_Assembly.GetTypeId();
    static final int INSTANCE = ModelData_Instance.GetTypeId();
    static final int PART = ModelData_Part.GetTypeId();
    
    /**
     * Turns the element's property table into a map and pushes it onto m_attributes; null is
     * pushed when there is no table. For an instance, it keeps the name for
     * getCorrectInstanceName. It then pushes the element's appearance on the explorer and returns
     * the colour in effect, which the matching VisitLeave or the end of Apply pops again.
     */
    protected Color VisitElement(ModelData_SceneGraphElement theElement)
    {
        /*
         * Retrieve properties of the element.
         */
        ModelData_PropertyTable property_table = theElement.Properties();

        RvStringMap mapItem = null;
        if (property_table != null)
        {
            PropertyVisitor aPropTableVisitor = new PropertyVisitor(m_sysoutIndentor.myNumOfTabs);
            property_table.Accept(aPropTableVisitor);
            mapItem = aPropTableVisitor.getMap();
        }
        m_attributes.push(mapItem);
        
        /*
         * Retrieve details of the element.
         */
        String name = theElement.Name().toString();
        String type = "UNKNOWN";
        if (theElement.TypeId() == ASSEMBLY)
        {
            type = "ASSEMBLY";
        } else if (theElement.TypeId() == INSTANCE)
        {
            type = "INSTANCE";
            m_nameOfCurrentInstance = name;
        } else if (theElement.TypeId() == PART)
        {
            type = "PART";
        }
        
        Color color = m_explorer.pushAppearance(theElement.Appearance());
        
        return color;
    }

    /**
     * The indent depth, the appearance and a transformation are pushed here and taken off in
     * VisitLeave. The new transformation is parent times local, with an identity transformation
     * when the instance has none. For example, an instance moved by (1,0,0) inside a parent moved
     * by (0,2,0) places its parts at (1,2,0). Returning true lets the visitor go on into the
     * children.
     */
    public boolean VisitEnter(ModelData_Instance theInstance)
    {
        m_sysoutIndentor.myNumOfTabs++;

        ModelData_SceneGraphElement theSGE = theInstance;
        VisitElement(theSGE);

        // Compute transformation of the element relative to its direct parent.
        ModelData_Transformation aTrsf = new ModelData_Transformation();
        if (theInstance.HasTransformation())
        {
            aTrsf = theInstance.Transformation();
        }

        // Compute cumulative transformation.
        ModelData_Transformation aCumulativeTrsf = CurrentTransformation().Multiplied(aTrsf);
        myTrsfs.push(aCumulativeTrsf);
        return true;
    }

    public void VisitLeave(ModelData_Instance theInstance)
    {
        m_explorer.popAppearence();
        myTrsfs.pop();
        m_sysoutIndentor.myNumOfTabs--;
    }

    /**
     * Every assembly name is recorded. Only importable ones become structure groups. When the
     * global parser flag PULL_UP_ONLY_CHILD is exactly "TRUE", the top property map is also kept
     * as m_lastAssemblyAttributes.
     */
    public boolean VisitEnter(ModelData_Assembly theAssembly)
    {
        ModelData_SceneGraphElement theSGE = theAssembly;
        VisitElement(theSGE);
        
        String name = theAssembly.Name().toString();
        importedAssemblys.add(name);
       
        if(importable(name)) 
        {
            AssemblyInfo  assemblyInfo = new AssemblyInfo(theAssembly);
            m_assemblyStack.add(assemblyInfo);
            
            boolean pullUp = "TRUE".equals(ParserRules.getGlobal(ParserRules.FlagKeys.PULL_UP_ONLY_CHILD.name()));
            if (!RvUtil.isNullOrEmpty(m_attributes) && pullUp)
            {
                m_lastAssemblyAttributes = m_attributes.peek();
            }
            pushToStructureGroup(name, assemblyInfo.color);
        }
        return true;
    }

    /**
     * Mirrors VisitEnter. It pops the assembly and its group only when the top of the stack has
     * the same name. On a mismatch it logs an error and leaves both stacks as they are. The
     * appearance is popped in either case.
     */
    public void VisitLeave(ModelData_Assembly theAssembly)
    {
        String name = theAssembly.Name().toString();
        
        if(importable(name)) 
        {
            AssemblyInfo stackTop = m_assemblyStack.peek();
            if(stackTop.is(theAssembly))
            {
                m_assemblyStack.pop();
                popGroupInStack();
            }
            else
            {
                Rvlog.logger.error(()->RvUtil.fmt("While loading step, assembly stack has become dissociated.\n Leaving {0}, but expected {1}",name,stackTop.name));
            }
        }
        m_explorer.popAppearence();
    }

    
    /**
     * Returns null when there is no appearance, and the appearance itself otherwise. Each texture
     * is visited in its own try block, so one failure is logged and the loop goes on. When there
     * are several file textures, each put replaces the earlier path for the same appearance.
     */
    @Nullable
    public final ModelData_Appearance detectedTextures(ModelData_SceneGraphElement theElement)
    {
        ModelData_Appearance anApp = theElement.Appearance();
        if (anApp == null)
            return null;
        ModelData_TextureSet aTextureSet = anApp.TextureSet();
        if (aTextureSet == null)
            return anApp;
        int nbTextures = 0;
        ModelData_TextureSet.TextureIterator i = new ModelData_TextureSet.TextureIterator(aTextureSet);
        while (i.HasNext())
        {
            ModelData_Texture aTexture = i.Next();
            Rvlog.logger.debug("Found texture in textureSet : name = " + aTexture.Name());
            try
            {
                TextureVisitorExtension textureVisitor = new TextureVisitorExtension(anApp, m_mapTexturePath);
                aTexture.Accept(textureVisitor);
            }
            catch (Exception e)
            {
                Rvlog.logger.error("error in detectedTextures");
                Rvlog.logger.error(Rvlog.toString(e));
            }
            nbTextures++;
        }
        if (nbTextures > 1)
        {
            Rvlog.logger.error("Case of a ModelData_Appearance with several textures is not implemented yet");
        }
        return anApp;
    }
    
    /* =============================================================================
    function      : TextureVisitorExtension
    description  :
      A subclass of a texture visitor
    ============================================================================== */
    private static class TextureVisitorExtension extends ModelData_TextureVisitor
    {
        private ModelData_Appearance m_relatedApp;
        private Map<ModelData_Appearance,Path> m_mapTexturePath;
        public TextureVisitorExtension(ModelData_Appearance anApp, Map<ModelData_Appearance,Path> mapTexturePath)
        {
            m_relatedApp = anApp;
            m_mapTexturePath = mapTexturePath;
        }


        /* =============================================================================
        function      : Apply
        description  : Apply a visitor's algorithm to a texture of pixel map.
        Pixel map textures are not supported, an error is logged.
        ============================================================================== */
        public void Apply(ModelData_PixMapTexture theTexture)
        {
            Rvlog.logger.error("Case of a ModelData_PixMapTexture is not implemented yet");
        }

        /* =============================================================================
        function      : Apply
        description  : Apply a visitor's algorithm to a texture loaded from a file.
        Records the texture file path for the related appearance.
        ============================================================================== */
        public void Apply(ModelData_FileTexture theTexture)
        {
            Base_UTF16String texturePathUTF16 = theTexture.FilePath();
            String texturePath = texturePathUTF16.toString();

            Rvlog.logger.debug("texturePath " + texturePath);
            // Paths.get throws InvalidPathException for an unparsable string; the try block in
            // detectedTextures catches it.
            Path texturePathA = Paths.get(texturePath);
            m_mapTexturePath.put(m_relatedApp, texturePathA);
        }
    }
    
    /**
     * The counter is raised before it is reported, so the first part reports 1. A polygon
     * representation is used before a B-rep when the part has both. If it has neither, nothing is
     * explored, but the appearance is still popped so the push and pop calls stay paired.
     */
    public void Apply(ModelData_Part thePart)
    {
        
        m_explorer.updatePartCounterForProgressBar(++m_currentPartIndex);
        m_sysoutIndentor.myNumOfTabs++;
        Color partColor = VisitElement(thePart);
        
        m_partName = thePart.Name().toString();

        importedParts.add(m_partName);
    
        // Compute cumulative transformation.
        ModelData_Transformation theTrsf = CurrentTransformation();
        RepresentationVisitor aVisitor = new RepresentationVisitor();
        thePart.Accept(aVisitor);
        ModelData_PolyRepresentation thePolyRep = aVisitor.getThePolyRep();
        ModelData_BRepRepresentation theBRep = aVisitor.getTheBRep();

        if (thePolyRep != null)
        {
            m_explorer.explorePolyRep(thePolyRep,theTrsf,detectedTextures(thePart),partColor);
        }
        else if (theBRep != null)
        {
            m_explorer.exploreBRep(theBRep,theTrsf,partColor);
        }
        m_explorer.popAppearence();
        m_sysoutIndentor.myNumOfTabs--;
    }
    
    /**
     * Assemblies with an empty name or the name "Body" are passed through without a group of their
     * own, and their children go to the enclosing group.
     */
    private boolean importable(String name)
    {
        return !RvUtil.isNullOrEmpty(name) && !"Body".equals(name);
    }
    
    /**
     * Called when an importable assembly is left; on an empty stack, Stack.pop throws
     * EmptyStackException.
     */
    protected void  popGroupInStack()
    {
        m_positionOnGroupTree.pop();
    }
    
    protected RvIOCADExLoader.GroupPair getCurrentPositionInGroupTree()
    {
        return m_positionOnGroupTree.peek();
    }
    
    /**
     * Adds "_count" to the instance name when the count is 1 or more: "Wheel" with 2 gives
     * "Wheel_2", and with 0 gives "Wheel". When the instance name is blank, the part name is used
     * and the count is ignored.
     */
    protected final String getCorrectInstanceName(int itemTriangleSetCount)
    {
        String occurrencesNumber = itemTriangleSetCount>=1 ? "_"+ itemTriangleSetCount : "";
        return (RvUtil.isNotBlank(m_nameOfCurrentInstance) ? m_nameOfCurrentInstance + occurrencesNumber :  m_partName );
    }
}
