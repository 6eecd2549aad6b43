/*
 * Keeps an ordered list of trajectory milestones for one animated design element, turns them into
 * a 4D planning scenario, saves them to and loads them from JSON, and draws them as a 2D overlay
 * on a view panel. Each milestone carries a matrix from the reference configuration to its start
 * pose and a rotation center. Only milestones with both set count as valid for compile_NEW,
 * createScenario_NEW, path sampling and the overlay. Both scenario builders compile the steps
 * first, then feed them into a kinematic that is stored in the planning module and registered with
 * its animation manager. getCurrent lazily creates one shared instance, while the public
 * constructor still allows separate ones.
 */
package trajectories;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import object.obj3d.volumes.RvGenericBoxItem;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.NotNull;

import search.IJsonIO;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvDebug;
import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

/**
 * Milestone order is meaningful: compiling, kinematic building and path sampling all pair each
 * milestone with a neighbour in list order.
 */
public class TrajectoryData implements IJsonIO {

	/**
	 * Reference configuration; its "BOX" item is the box drawn by drawOverlay, and it is handed to
	 * the scenario element as the initial reference.
	 */
	private RvConfigurationManager m_refProps;
	/**
	 * writeJSON reads this without a null test, so it must be set before saving.
	 */
	private RvDEElement m_animatedObject;
	private List<TrajectoryMilestone> m_milestones = new ArrayList<>();

	/**
	 * Shared instance handed out by getCurrent; created on first request and reused afterwards.
	 */
	private static TrajectoryData s_current = null;
	
	/**
	 * Last scenario built by createScenario or createScenario_NEW; null until one of them has run.
	 */
	private My4DynScenario m_scenario = null;

	
	/**
	 * Returns the same instance on every call once it exists; the check and the assignment are not
	 * synchronized.
	 */
	public static TrajectoryData getCurrent() {
		if (s_current == null)
			s_current = new TrajectoryData();
		return s_current;
	}

	public void setReferenceProperties(@NotNull RvConfigurationManager props) {
		m_refProps = props;
	}
	
	public RvConfigurationManager getReferenceProperties() {
		return m_refProps;
	}

	/**
	 * List.get(0) throws IndexOutOfBoundsException on an empty list, so both scenario builders
	 * need at least one milestone.
	 */
	private Mat4f getMatFromReferenceToStartPosition() {
		return m_milestones.get(0).getMatFromReferenceToMilestoneStart();
	}
	
	/**
	 * Out-of-range indices give an empty string; the ok text needs both the matrix and the
	 * rotation center, the same test getValidMilestones uses.
	 */
	public String getMilestoneStatus(int i) {
		TrajectoryMilestone milestone = getMilestone(i);
		if (milestone == null)
			return "";
		return  (milestone.matFromReferenceIsSet() && milestone.rotationCenterIsSet()) ? 
				RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.positionOk") : RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.positionNok");
	}
	
	/**
	 * Bounds-checked lookup: with three milestones, getMilestone(3) and getMilestone(-1) both
	 * return null instead of throwing.
	 */
	public TrajectoryMilestone getMilestone(int i) {
		return ((i >= 0) && (i < nbMilestones())) ? m_milestones.get(i) : null;
	}
	public int nbMilestones() {
		return m_milestones.size();
	}
	/**
	 * Returns the live list, so changes made through it act on this object directly.
	 */
	public List<TrajectoryMilestone> getMileStoneList() {
		return m_milestones;
	}
	public void addMilestone(@NotNull TrajectoryMilestone milestone) {
		m_milestones.add(milestone);
	}
	/**
	 * Not bounds-checked: List.remove throws IndexOutOfBoundsException for an index outside
	 * 0..size-1.
	 */
	public void deleteMilestone(int i) {
		m_milestones.remove(i);
	}
	/**
	 * Later milestones shift up by one; an index equal to the size appends.
	 */
	public void insertMilestone(int i, @NotNull TrajectoryMilestone milestone) {
		m_milestones.add(i, milestone);
	}
	
	public TrajectoryData() {
		super();
	}
	
	public void setAnimatedObject(RvDEElement currentElement) {
		m_animatedObject = currentElement;		
	}

	/**
	 * Each milestone from index 1 is compiled against its predecessor, invalid ones included; the
	 * first is never compiled itself, and with zero or one milestone nothing runs.
	 */
	public void compile(boolean bCompileDurations) {
		for (int i = 1; i < nbMilestones(); i++) {
			TrajectoryMilestone currStep = getMilestone(i);
			TrajectoryMilestone prevStep = getMilestone(i-1);
			currStep.compileStep(prevStep, bCompileDurations);
		}
	}
	/**
	 * Unlike compile, only valid milestones take part, and each is compiled against its successor,
	 * so the last valid one is not compiled: three valid milestones give two calls, 0 with 1 and 1
	 * with 2.
	 */
	public void compile_NEW(boolean bCompileDurations) {

		List<TrajectoryMilestone> validMilestones = getValidMilestones();
		if (RvUtil.isNullOrEmpty(validMilestones))
			return;

		for (int i = 0; i < validMilestones.size() - 1; i++) {
			TrajectoryMilestone currStep = validMilestones.get(i);
			TrajectoryMilestone nextStep = validMilestones.get(i+1);
			currStep.compileStep_NEW(nextStep, bCompileDurations);
		}			
	}

	
	/**
	 * Builds a scenario with a single element, id "1", starting at delta time 0, that moves the
	 * animated object away from the first milestone's start pose. compile(true) runs first so
	 * every step's durations exist before the steps are added to the kinematic.
	 */
	public My4DynScenario createScenario() {
		compile(true);

		RvMy4DPlanning planning4D = RvMy4DModule.getCurrent().getMy4DPlanning();
		
		planning4D.addAnimatedObject(m_animatedObject);
		
		My4DynScenario scenario  = new My4DynScenario(null);
		
		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(scenario);
		scenario.addScenarioElement(scenarioElt);
		scenarioElt.setId("" + 1);
		scenarioElt.setName("");
		scenarioElt.setStartDeltaTime(0L);
		scenarioElt.setTransformableItem(m_animatedObject);
		scenarioElt.setInitialReference_DUM(m_refProps);
		scenarioElt.setMatFromRefToStartPos(getMatFromReferenceToStartPosition());
		
		My4DynKinematic kinematic = planning4D.createNewKinematic();
		scenarioElt.setKinematic(kinematic);

		
		// Milestone i is added with the rotation center of milestone i-1 and its own index i, so
		// the first milestone only supplies the start pose.
		for (int i = 1; i < m_milestones.size(); i++) {
			m_milestones.get(i).addToKinematic(kinematic, m_milestones.get(i-1).getRotationCenter(), i);
		}
		// The kinematic's durations and settings are compiled and the kinematic stored in the
		// planning before the element and scenario times are refreshed.
		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();
		planning4D.addKinematic(kinematic);
		
		scenarioElt.updateScenarioElement();
		scenario.updateScenarioTime();
		planning4D.addScenario(scenario);
		
		// Registration with the animation manager makes the scenario playable; it is also kept for
		// getScenario.
		RvMy4DModule.getCurrent().getAnimationManager().register(scenario);
		
		m_scenario = scenario;
		
		return scenario;
	}

	/**
	 * Same sequence as createScenario, but steps come from the valid milestones, each added with
	 * its own rotation center and its index in the valid list. The start pose is still read from
	 * the first milestone of the full list.
	 */
	public My4DynScenario createScenario_NEW() {
		compile_NEW(true);

		RvMy4DPlanning planning4D = RvMy4DModule.getCurrent().getMy4DPlanning();
		
		planning4D.addAnimatedObject(m_animatedObject);
		
		My4DynScenario scenario  = new My4DynScenario(null);
		
		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(scenario);
		scenario.addScenarioElement(scenarioElt);
		scenarioElt.setId("" + 1);
		scenarioElt.setName("");
		scenarioElt.setStartDeltaTime(0L);
		scenarioElt.setTransformableItem(m_animatedObject);
		scenarioElt.setInitialReference_DUM(m_refProps);
		scenarioElt.setMatFromRefToStartPos(getMatFromReferenceToStartPosition());
		
		My4DynKinematic kinematic = planning4D.createNewKinematic();
		scenarioElt.setKinematic(kinematic);

		
		// Every valid milestone except the last is added: with three valid milestones, indices 0
		// and 1 become steps and the third only ends the second step.
		List<TrajectoryMilestone> validMilestones = getValidMilestones();
		for (int i = 0; i < validMilestones.size() - 1; i++) {
			validMilestones.get(i).addToKinematic(kinematic, validMilestones.get(i).getRotationCenter(), i);
		}
		
		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();
		planning4D.addKinematic(kinematic);
		
		scenarioElt.updateScenarioElement();
		scenario.updateScenarioTime();
		planning4D.addScenario(scenario);
		
		RvMy4DModule.getCurrent().getAnimationManager().register(scenario);
		
		m_scenario = scenario;
		
		return scenario;
	}

	
	public My4DynScenario getScenario() {
		return m_scenario;
	}

	public void setMilestones(List<TrajectoryMilestone> milestones) {
		m_milestones = milestones;		
	}
	
	public RvDEElement getAnimatedObject() {
		return m_animatedObject;
	}
	
	/**
	 * Writes an "animatedObject" object with name, id and type plus, where available, "sourceFile"
	 * and "classId", followed by a "milestones" array with one object per milestone in list order.
	 * Always returns true.
	 */
	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
	
		JsonObjectBuilder animatedObjectBuilder = Json.createObjectBuilder()
				.add("name", m_animatedObject.getName())
				.add("id", m_animatedObject.id())
				.add("type", m_animatedObject.type());
				
				// The group test and the item test are separate if statements, so an element
				// matching both would get both blocks.
				if(m_animatedObject instanceof RvDEItemGroup itemGroup) {
					// For a group without transient data the group path is saved, otherwise the
					// transient path.
					animatedObjectBuilder.add("sourceFile", (itemGroup.relatedTransientData()==null) ? itemGroup.path(): itemGroup.getTransientPath().toString());
					
				}if(m_animatedObject instanceof RvDEItem item)
				{
					RvTransientData relatedTransientData = item.getRelatedTransientData();
                    if(relatedTransientData!= null){
							animatedObjectBuilder.add("sourceFile", relatedTransientData.getPathFull().toString());
					}
					// The presence of "classId" is what attachedDEElement later uses to tell an
					// item from a group.
					animatedObjectBuilder.add("classId", item.classId());
				}
				into.add("animatedObject", animatedObjectBuilder);
		
		JsonArrayBuilder milestonesArrayBuilder = Json.createArrayBuilder();
		for (TrajectoryMilestone milestone : m_milestones) {
			JsonObjectBuilder milestoneBuilder = Json.createObjectBuilder();
			milestone.writeJSON(milestoneBuilder);
			milestonesArrayBuilder.add(milestoneBuilder);
		}
		
		into.add("milestones", milestonesArrayBuilder);
		return true;
	}

	/**
	 * The animated element is resolved first, then milestones are appended to the existing list,
	 * so reading into a non-empty instance keeps the old milestones and adds the new ones after
	 * them.
	 */
	@Override
	public boolean readJSON(JsonObject from) {
		attachedDEElement(from);
		JsonArray milestones = from.getJsonArray("milestones");
		for (JsonObject milestoneObject:milestones.getValuesAs(JsonObject.class)) {
			TrajectoryMilestone milestone = new TrajectoryMilestone(milestoneObject);
			m_milestones.add(milestone);
		}
		return true;
	}



	/**
	 * Looks up the animated element in the main project's group structure by its saved id,
	 * defaulting to 0 when "id" is absent. A "classId" key means a single item, otherwise an item
	 * group. When the element is found, its current properties replace the reference properties;
	 * when it is not, the previous reference properties stay.
	 */
	private void attachedDEElement(JsonObject from) {

		RvGroupStructure groupStructure = RvProjectManager.getCurrent().getMainProject().getDE().getGroupStructure();
		int animatedId = 0;
		JsonObject animatedObjectJson = from.getJsonObject("animatedObject");
		if(animatedObjectJson.containsKey("id")){
			animatedId= animatedObjectJson.getInt("id");
		}
		if(animatedObjectJson.containsKey("classId")){
			setAnimatedObject(groupStructure.getItem(animatedId));
		}else{
			setAnimatedObject(groupStructure.getItemGroupById(animatedId));
		}
		if(getAnimatedObject() != null){
			RvConfigurationManager currentProperties = getAnimatedObject().getCurrentProperties();
			setReferenceProperties(currentProperties);
		}

	}

	/**
	 * Every milestone that has a matrix gets it replaced by prod(old matrix, delta), in that
	 * order; milestones without a matrix are left alone, and an empty list returns at once.
	 */
	public void applyDeltaFromReference(@NotNull Mat4f matDelta) {
		if (RvUtil.isNullOrEmpty(m_milestones))
			return;
		for (TrajectoryMilestone milestone : m_milestones) {
			if (milestone.matFromReferenceIsSet()) {
				milestone.setMatFromReferenceToMilestoneStart(RvMatrixTransformation.prod(milestone.getMatFromReferenceToMilestoneStart(), matDelta));
			}
		}
	}
	

	/**
	 * Draws three passes: the reference box at each valid milestone's start pose, rotation-center
	 * markers for each pair of consecutive valid milestones, and the sampled path of the box
	 * center. Returns false only when nothing can be drawn (no panel, canvas or animated object,
	 * or the object is hidden); later passes that skip still return true.
	 */
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel, int selectedMilestoneIndex) {
		if (panel == null || panel.canvas() == null || m_animatedObject == null || !m_animatedObject.checkIfShouldBeDisplayed(panel))
			return false;


		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		// The camera's eye and viewing direction drive every visibility test below.
		panel.canvas().getLookAtParameters(direction, eye, up, null);


		// Without reference properties refBox is null, and both the box pass and the path pass
		// draw nothing.
		RvGenericBoxItem refBox = (m_refProps != null) ? (RvGenericBoxItem) m_refProps.getConfigurationItem("BOX") : null;
		List<TrajectoryMilestone> validMilestones = getValidMilestones();
		int nbValidMilestones = validMilestones != null ? validMilestones.size() : 0;
		
		
		float[] dash1_default = new float[]{ 5.0f };
		Paint hedgePaint_default = Color.WHITE;
		float strokeWidth_default = 2f;
		BasicStroke hedgeStroke_default = new BasicStroke(strokeWidth_default, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1_default, 0.0f);
		BasicStroke basicStroke_default = new BasicStroke(strokeWidth_default);
		Composite hedgeComposite_default = null;

		float[] dash1_selected = new float[]{ 5.0f };
		Paint hedgePaint_selected = Color.YELLOW;
		float strokeWidth_selected = 3f; 
		BasicStroke hedgeStroke_selected = new BasicStroke(strokeWidth_selected, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1_selected, 0.0f);
		BasicStroke basicStroke_selected = new BasicStroke(strokeWidth_selected);
		Composite hedgeComposite_selected = null;
		
		for (int iValid = 0; iValid < nbValidMilestones; iValid++) {
			
			// The selection index refers to the full milestone list, so each valid index is mapped
			// back before comparing.
			int i = getSourceMilestoneIndex(iValid);
			
			float[] dash1 = (i == selectedMilestoneIndex) ? dash1_selected : dash1_default;
			Paint hedgePaint = (i == selectedMilestoneIndex) ? hedgePaint_selected : hedgePaint_default;
			float strokeWidth = (i == selectedMilestoneIndex) ? strokeWidth_selected : strokeWidth_default;
			BasicStroke hedgeStroke = (i == selectedMilestoneIndex) ? hedgeStroke_selected : hedgeStroke_default;
			BasicStroke basicStroke = (i == selectedMilestoneIndex) ? basicStroke_selected : basicStroke_default;
			Composite hedgeComposite = (i == selectedMilestoneIndex) ? hedgeComposite_selected : hedgeComposite_default;
			
			TrajectoryMilestone milestone = validMilestones.get(iValid);
			if (milestone.matFromReferenceIsSet()) {
				Mat4f matFromRef = milestone.getMatFromReferenceToMilestoneStart();
				// Each of the box's eight corners is moved into the milestone's start pose and
				// converted to common coordinates before the visibility test.
				if (refBox != null) {					
					Point3d[] verticesCommon = new Point3d[8];
					boolean[] visibleFlag = new boolean[8];
					for (int j = 0; j < 8; j++) {
						Point3f P = refBox.getCopyVertex(j, false);
						if (matFromRef != null)
							matFromRef.transform(P);
						verticesCommon[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
						visibleFlag[j] = RvUtilJava2D.checkIfVisible(verticesCommon[j], eye, direction);
					}
					List<Point2i> visibleSegments = new ArrayList<>();
					// Corners 0 to 3 form one face ring and 4 to 7 the opposite one; each k adds
					// one edge per ring and the link k to 4+k, twelve edges in all, e.g. k=3 gives
					// 3–0, 7–4 and 3–7. An edge is drawn only when both ends are visible.
					for (int k = 0; k < 4; k++) {
						if (visibleFlag[k  ] && visibleFlag[(k+1)%4]) visibleSegments.add(new Point2i(k  , (k+1)%4));
						if (visibleFlag[4+k] && visibleFlag[4+(k+1)%4]) visibleSegments.add(new Point2i(4+k, 4 + (k+1)%4));
						if (visibleFlag[k  ] && visibleFlag[4+k]) visibleSegments.add(new Point2i(k, 4+k));
					}
					for (Point2i seg : visibleSegments) {
						Point3d P1 = verticesCommon[seg.x];
						Point3d P2 = verticesCommon[seg.y];
						RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, false, false, 0, false, true, hedgePaint, hedgePaint, null, hedgeStroke, null, hedgeComposite, panel.canvas(), graphics);
					}
				}
			}
		}

		
		int radius_default = 6;
		Color colContour_default = Color.WHITE;
		Color colFill_default = Color.CYAN;
		Composite fillComposite_default = RvDisplay3DManager.fillComposite;
		int radius_selected = 12;
		Color colContour_selected = Color.WHITE;
		Color colFill_selected = Color.RED;
		Composite fillComposite_selected = RvDisplay3DManager.fillCompositeSelected;
		
		// Stops one before the last valid milestone because each iteration also reads the next
		// one.
		for (int iValid = 0; iValid < nbValidMilestones - 1; iValid++) {

			int i = getSourceMilestoneIndex(iValid);

			float[] dash1 = (i == selectedMilestoneIndex) ? dash1_selected : dash1_default;
			Paint hedgePaint = (i == selectedMilestoneIndex) ? hedgePaint_selected : hedgePaint_default;
			float strokeWidth = (i == selectedMilestoneIndex) ? strokeWidth_selected : strokeWidth_default;
			BasicStroke hedgeStroke = (i == selectedMilestoneIndex) ? hedgeStroke_selected : hedgeStroke_default;
			BasicStroke basicStroke = (i == selectedMilestoneIndex) ? basicStroke_selected : basicStroke_default;
			Composite hedgeComposite = (i == selectedMilestoneIndex) ? hedgeComposite_selected : hedgeComposite_default;
			
			int radius = (i == selectedMilestoneIndex) ? radius_selected : radius_default;
			Color colContour = (i == selectedMilestoneIndex) ? colContour_selected : colContour_default;
			Color colFill = (i == selectedMilestoneIndex) ? colFill_selected : colFill_default;
			Composite fillComposite = (i == selectedMilestoneIndex) ? fillComposite_selected : fillComposite_default;

			TrajectoryMilestone milestone = validMilestones.get(iValid);
			TrajectoryMilestone milestoneNext = validMilestones.get(iValid+1);
			
			// The end marker is the rotation center carried by next-from-reference times the
			// inverse of current-from-reference, i.e. from the current start pose back to the
			// reference and on to the next start pose. Only the start marker follows the selection
			// style; the end marker always uses the default style.
			if (milestone.rotationCenterIsSet() && milestone.matFromReferenceIsSet() && milestoneNext.matFromReferenceIsSet()) {
				Mat4f matFromRef = milestone.getMatFromReferenceToMilestoneStart();
				Mat4f matToRef = RvMatrixTransformation.invert(matFromRef);
				Mat4f matNextFromRef = milestoneNext.getMatFromReferenceToMilestoneStart();
				Point3f rotCenterAtStart = milestone.getRotationCenter();
				Point3d P1 = IRvProject.data2Common(rotCenterAtStart, m_animatedObject.getRelatedProject());
				Point3f rotCenterAtEnd = new Point3f(rotCenterAtStart);
				Mat4f matFromCurrentToNext = RvMatrixTransformation.prod(new Mat4f[] {matNextFromRef, matToRef});
				matFromCurrentToNext.transform(rotCenterAtEnd);
				Point3d P2 = IRvProject.data2Common(rotCenterAtEnd, m_animatedObject.getRelatedProject());

				boolean isVisibleP1 = RvUtilJava2D.checkIfVisible(P1, eye, direction);
				boolean isVisibleP2 = RvUtilJava2D.checkIfVisible(P2, eye, direction);
				
				if (isVisibleP1)
					RvUtilJava2D.drawCircleVertex(P1, radius, panel.canvas(), graphics, colContour, colFill, true, true, fillComposite);
				
				if (isVisibleP2)
					RvUtilJava2D.drawCircleVertex(P2, radius_default, panel.canvas(), graphics, colContour_default, colFill_default, true, true, fillComposite_default);
			}
		}


		

		// Path sampling step: one length unit of translation or ten degrees of rotation, whichever
		// needs more samples.
		double translationStep = 1.0;
		double rotationStep = RvUtilGeom.deg2rad(10.f);
		List<Pair<TrajectoryMilestone, Mat4d> > trajectoryPath = getTrajectoryPath (translationStep, rotationStep);
		
		BasicStroke pathStroke_default = new BasicStroke(1f);
		BasicStroke pathStroke_selected = new BasicStroke(2f);

		TrajectoryMilestone firstMilestone = getMilestone(0);
		// The path pass needs the box, a first milestone in the full list with both a matrix and a
		// rotation center, and at least two samples to join.
		if ((refBox == null) || firstMilestone == null || !firstMilestone.matFromReferenceIsSet() || !firstMilestone.rotationCenterIsSet()
				|| (trajectoryPath == null) || (trajectoryPath.size()<=1))
			return true;
		
		Mat4f matFromRefToStart = firstMilestone.getMatFromReferenceToMilestoneStart();
		for (int iPath = 0; iPath < trajectoryPath.size() - 1; iPath++) {
			if (iPath == 16)
				RvDebug.doNothing();
			Pair<TrajectoryMilestone, Mat4d> pos1 = trajectoryPath.get(iPath);
			Pair<TrajectoryMilestone, Mat4d> pos2 = trajectoryPath.get(iPath + 1);
			Mat4d matFromStartToPos1 = pos1.getValue();
			Mat4d matFromStartToPos2 = pos2.getValue();
			TrajectoryMilestone validMilestone1 = pos1.getKey();
			TrajectoryMilestone validMilestone2 = pos2.getKey();
			
			// Sample matrices are relative to the start pose, so each is composed with
			// reference-to-start to place the box center in data coordinates.
			Mat4d matFromRefToPos1 = RvMatrixTransformation.prod(matFromStartToPos1, matFromRefToStart);
			Mat4d matFromRefToPos2 = RvMatrixTransformation.prod(matFromStartToPos2, matFromRefToStart);
			
			// Only the box center is traced, kept in one-element arrays so the segment logic
			// matches the box pass.
			int nbVertices = 1;
			Point3d[] verticesCommonPos1  = new Point3d[nbVertices];
			boolean[] visibleFlagPos1 = new boolean[nbVertices];
			for (int j = 0; j < nbVertices; j++) {
				Point3f P = refBox.getCenter();
				if (matFromRefToPos1 != null)
					matFromRefToPos1.transform(P);
				verticesCommonPos1[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
				visibleFlagPos1[j] = RvUtilJava2D.checkIfVisible(verticesCommonPos1[j], eye, direction);
			}

			Point3d[] verticesCommonPos2  = new Point3d[nbVertices];
			boolean[] visibleFlagPos2 = new boolean[nbVertices];
			for (int j = 0; j < nbVertices; j++) {
				Point3f P = refBox.getCenter();
				if (matFromRefToPos2 != null)
					matFromRefToPos2.transform(P);
				verticesCommonPos2[j] = IRvProject.data2Common(P, m_animatedObject.getRelatedProject());
				visibleFlagPos2[j] = RvUtilJava2D.checkIfVisible(verticesCommonPos2[j], eye, direction);
			}

			// A path segment can be highlighted only when both samples belong to the same
			// milestone; the segment joining the last sample of one step to the first of the next
			// gets -1 and the default style.
			int iMilestone = (validMilestone1 == validMilestone2) ? m_milestones.indexOf(validMilestone1) : -1;
			
			Paint hedgePaint = (iMilestone != -1 && iMilestone == selectedMilestoneIndex) ? Color.YELLOW : hedgePaint_default;
			BasicStroke pathStroke = (iMilestone != -1 && iMilestone == selectedMilestoneIndex) ? pathStroke_selected : pathStroke_default;
			
			List<Point2i> visibleSegments = new ArrayList<>();
			for (int k = 0; k < nbVertices; k++) if (visibleFlagPos1[k] && visibleFlagPos2[k]) visibleSegments.add(new Point2i(k, k));
			for (Point2i seg : visibleSegments) {
				Point3d P1 = verticesCommonPos1[seg.x];
				Point3d P2 = verticesCommonPos2[seg.y];
				RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, false, false, 0, false, true, hedgePaint, hedgePaint, null, pathStroke, null, null, panel.canvas(), graphics);
			}
		}
		
		return true;
	}

	/**
	 * Compiles the valid milestones, builds a separate kinematic that is not added to the
	 * planning, and samples it. The list begins with the pose of element 0 at ratio 0, then adds
	 * samples for each element tagged with the valid milestone at the same index. Example: a
	 * translation of length 2.5 with step 1.0 needs 3 samples and 0.5 rad with a 10-degree step
	 * (about 0.1745 rad) needs ceil(2.86) = 3, so samples fall at ratios 1/3, 2/3 and 1.
	 */
	public List<Pair<TrajectoryMilestone, Mat4d>> getTrajectoryPath(double translationStep, double rotationStep) {
		compile_NEW (true);

		List<TrajectoryMilestone> validMilestones = getValidMilestones();
		List<Pair<TrajectoryMilestone, Mat4d>> trajectoryPath = new ArrayList<>();
		if (RvUtil.isNullOrEmpty(validMilestones))
			return trajectoryPath;
				
		My4DynKinematic kinematic = new My4DynKinematic();
		for (int i = 0; i < validMilestones.size() - 1; i++) {
			validMilestones.get(i).addToKinematic(kinematic, validMilestones.get(i).getRotationCenter(), i);
		}
		kinematic.compileKinematicDuration();
		kinematic.compilekinematicSetting();
		List<My4DynKinematicElement> kineElems = kinematic.getKinematicElementList();
		if (RvUtil.isNullOrEmpty(kineElems))
			return trajectoryPath;
		
		trajectoryPath.add(new Pair<> (validMilestones.get(0), kinematic.getAnimationMatrix(0, 0.0f)));
		for (int i = 0; i < kineElems.size(); i++) {
			My4DynKinematicElement kineElem = kineElems.get(i);
			Point3f t = kineElem.getComponentLastTranslation();
			double translation = Math.sqrt(t.x*t.x + t.y*t.y + t.z*t.z);
			double rotAngle = kineElem.getAngleValue();
			int nbNeededStepsForTranslation = (int) Math.ceil(translation / translationStep);
			int nbNeededStepsForRotation = (int) Math.ceil(rotAngle / rotationStep);
			// The larger count wins, so neither translation nor rotation jumps more than one step
			// between samples; an element with no movement gives zero samples.
			int nbNeededSteps = Math.max(nbNeededStepsForTranslation, nbNeededStepsForRotation);
			if (nbNeededSteps > 0) {
				for(int iStep = 1; iStep <= nbNeededSteps; iStep++) {
					float ratio = (float)iStep / (float)nbNeededSteps;
					Mat4d matFromStart = kinematic.getAnimationMatrix(i, ratio);
					trajectoryPath.add(new Pair<> (validMilestones.get(i), matFromStart));
				}
			}			
		}
		
		return trajectoryPath;
	}

	/**
	 * Builds a fresh list on each call, keeping the order of the full list.
	 */
	private List<TrajectoryMilestone> getValidMilestones() {
		List<TrajectoryMilestone> validMilestones = new ArrayList<>();
		for (TrajectoryMilestone milestone : m_milestones) {
			if (milestone.matFromReferenceIsSet() && milestone.rotationCenterIsSet())
				validMilestones.add(milestone);
		}
		return validMilestones;
	}
	
	// Maps an index among the valid milestones to its index in the full milestone list
	private int getSourceMilestoneIndex(int validIndex) {
		int test = 0;
		
		// The valid list is rebuilt on every call, and an out-of-range validIndex makes get throw.
		List<TrajectoryMilestone> validMilestones = getValidMilestones();
		if (RvUtil.isNullOrEmpty(validMilestones))
			return -1;
		TrajectoryMilestone milestone = validMilestones.get(validIndex);
		// indexOf returns the first position holding an equal milestone, so a milestone present
		// twice maps to its first position.
		return m_milestones.indexOf(milestone);
	}

}
