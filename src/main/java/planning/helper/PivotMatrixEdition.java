package planning.helper;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tuples.Matrices;

import util.components.RvUtilComponent;

/**
 * Edits one pivot through X, Y and Z text fields holding absolute positions, and keeps the pivot's
 * offset from the object's center in deltaPivotMtx. nameLb and the three fields must be assigned
 * before addListener, hasToBeEnable or hasToBeVisible is called.
 */
public class PivotMatrixEdition 
{ 
	public PivotMatrixEdition() 
	{ 
		// Starting from identity means a zero offset until a field changes.
		deltaPivotMtx.setIdentity(); 
	}
	public	JLabel						nameLb=null;
	public	JTextField					xTF = null;															//text field editable suivant l'axe X
	public	JTextField					yTF = null;															//text field editable suivant l'axe Y	
	public  JTextField					zTF = null;															//text field editable suivant l'axe Z
	public	JLabel						xRefereToCenterLabel = null;										//Indication de la valeur saisie en x, referente au centre du modele
	public	JLabel						yRefereToCenterLabel = null;										//Indication de la valeur saisie en y, referente au centre du modele
	public	JLabel						zRefereToCenterLabel = null;										//Indication de la valeur saisie en z, referente au centre du modele
	//-----------------
	public	Matrices.Mat4f				deltaPivotMtx=new Matrices.Mat4f();									//matrice locale
	public	Matrices.Mat4f				centerMtx=new Matrices.Mat4f();										//matrice du centre
	public	String						nameRef="";															//nom de reference à afficher cad le nom du pivot
	public	boolean						isReferTo=false;													//pour savoir si le pivot doit être affiché en réfère au centre de l'objet ou pas
	private PivotMatrixEdition			pivotLinked=null;													//PivotMatrixEdition référent à celui ci
	
	/**
	 * Linking is one-way. A change here rewrites the linked pivot's labels, but not the reverse
	 * unless that pivot is linked back.
	 */
	public void 						setPivotLinked(PivotMatrixEdition pivot){pivotLinked=pivot;}
	public PivotMatrixEdition 			getPivotLinked(){return pivotLinked;}
	
	public void							addListener()
	{
		// Empty or non-numeric text makes Float.parseFloat throw NumberFormatException. The
		// listener then stops and the delta keeps its previous value. centerMtx must be non-null
		// whenever a field changes.
		ChangeListener		cl=(ChangeEvent e) -> {						
									//-1-Récupère la valeur de la position en entrée
									float pivot_X=Float.parseFloat(xTF.getText());
									//sauvegarde la valeur de la position, vis-vis du centre
									deltaPivotMtx.m03=pivot_X-centerMtx.m03;
									//-2-Affiche les valeurs du pivot en réfère au centre du modèle ou par réfère au pivot lié s'il existe
									if(isReferTo==true)
									{
										// Example: a center m03 of 2.0 and a typed 2.5 give a
										// delta of 0.5, shown as "(P_X + " followed by
										// castInMillimiters(0.5). The "+ " prefix is added only
										// for zero or positive values. This label must be set
										// whenever isReferTo is true.
										xRefereToCenterLabel.setText("("+nameRef+"_X "+((deltaPivotMtx.m03>=0)?"+ ":"")+RvMy4DHelper.castInMillimiters(deltaPivotMtx.m03)+")");
									}									
									//-3-Recalcule les valeurs du pivot lié par réfère au pivot actuel
									if(pivotLinked!=null)
									{
										// The linked pivot's label shows its value relative to
										// this pivot, not to the center: a linked X of 3.0 and
										// this X of 2.5 give + 0.5. The linked pivot's own
										// listener writes the same label relative to its center,
										// so the last change wins.
										float pivotLinked_X=Float.parseFloat(pivotLinked.xTF.getText());										
										getPivotLinked().xRefereToCenterLabel.setText( "("+pivotLinked.nameRef+"_X "+(((pivotLinked_X-pivot_X)>=0)?"+ ":"")+RvMy4DHelper.castInMillimiters(pivotLinked_X-pivot_X)+")" );
									}
								};
		//ajoute les change listener suivant chaque axe
		RvUtilComponent.addChangeListener( xTF, cl );																	
		//*****************************
		ChangeListener		cl1=(ChangeEvent e) -> {						
									//-1-Récupère la valeur de la position en entrée
									float pivot_Y=Float.parseFloat(yTF.getText());									
									//sauvegarde la valeur de la position, vis-vis du centre
									deltaPivotMtx.m13=pivot_Y-centerMtx.m13;									
									//-2-Affiche les valeurs du pivot en réfère au centre du modèle ou par réfère au pivot lié s'il existe
									if(isReferTo==true)
									{
										yRefereToCenterLabel.setText("("+nameRef+"_Y "+((deltaPivotMtx.m13>=0)?"+ ":"")+RvMy4DHelper.castInMillimiters(deltaPivotMtx.m13)+")");
									}
									//-3-Recalcule les valeurs du pivot lié par réfère au pivot actuel
									if(pivotLinked!=null)
									{
										float pivotLinked_Y=Float.parseFloat(pivotLinked.yTF.getText());																			
										pivotLinked.yRefereToCenterLabel.setText( "("+pivotLinked.nameRef+"_Y "+(((pivotLinked_Y-pivot_Y)>=0)?"+ ":"")+RvMy4DHelper.castInMillimiters(pivotLinked_Y-pivot_Y)+")" );
									}									
								};
		//ajoute les change listener suivant chaque axe
		RvUtilComponent.addChangeListener( yTF, cl1 );
		//*****************************
		ChangeListener		cl2=(ChangeEvent e) -> {																	
									//-1-Récupère la valeur de la position en entrée
									float pivot_Z=Float.parseFloat(zTF.getText());
									//sauvegarde la valeur de la position, vis-vis du centre
									deltaPivotMtx.m23=pivot_Z-centerMtx.m23;									
									//-2-Affiche les valeurs du pivot en réfère au centre du modèle ou par réfère au pivot lié s'il existe
									if(isReferTo==true)
									{
										zRefereToCenterLabel.setText("("+nameRef+"_Z "+((deltaPivotMtx.m23>=0)?"+ ":"")+RvMy4DHelper.castInMillimiters(deltaPivotMtx.m23)+")");
									}						
									//-3-Recalcule les valeurs du pivot lié par réfère au pivot actuel
									if(pivotLinked!=null)
									{
										float pivotLinked_Z=Float.parseFloat(pivotLinked.zTF.getText());										
										pivotLinked.zRefereToCenterLabel.setText( "("+pivotLinked.nameRef+"_Z "+((pivotLinked_Z-pivot_Z)>=0?"+ ":"")+RvMy4DHelper.castInMillimiters(pivotLinked_Z-pivot_Z)+")" );
									}
								};
		//ajoute les change listener suivant chaque axe
		RvUtilComponent.addChangeListener( zTF, cl2 );
	}
	//------------------------	
	//rend éditable les pivots selon le booléen entré en paramètre
	public void				hasToBeEnable(boolean flag)
	{
		// The three center-relative labels are optional; the name label and text fields are not.
		nameLb.setEnabled(flag); 
		xTF.setEnabled(flag); yTF.setEnabled(flag); zTF.setEnabled(flag);		
		if(xRefereToCenterLabel!=null) xRefereToCenterLabel.setEnabled(flag);
		if(yRefereToCenterLabel!=null) yRefereToCenterLabel.setEnabled(flag);
		if(zRefereToCenterLabel!=null) zRefereToCenterLabel.setEnabled(flag);
	}	
	//------------------------
	//rend visible les pivots selon le booléen entré en paramètre
	public void				hasToBeVisible(boolean flag)
	{
		nameLb.setVisible(flag); 
		xTF.setVisible(flag); yTF.setVisible(flag); zTF.setVisible(flag);		
		if(xRefereToCenterLabel!=null)xRefereToCenterLabel.setVisible(flag);
		if(yRefereToCenterLabel!=null)yRefereToCenterLabel.setVisible(flag);
		if(zRefereToCenterLabel!=null)zRefereToCenterLabel.setVisible(flag);
	}	
	//-------------------------------------		
	//rafraichie les valeurs centrales
	public void				update(Matrices.Mat4f mtx,String refName)
	{ 
		xTF.setText(mtx!=null?""+mtx.m03:"0");yTF.setText(mtx!=null?""+mtx.m13:"0");zTF.setText(mtx!=null?""+mtx.m23:"0");								
		// The reference itself is kept, so later changes to mtx move the center used by the
		// listeners. A null mtx shows 0 in the fields but leaves centerMtx null.
		centerMtx=mtx;
	}
}
