/*
 * Abstract base for design elements that exposes a fixed set of base properties (name, id, lock,
 * creator, dates, comment and type) plus one property per string metadata key, all through a
 * generic property interface. Reads go through getValue and getValueAsString, which map each
 * BaseProperty onto abstract or overridable accessors and map PropertyMeta onto the metadata set.
 * Writes go through setValue, which delegates to setValueDirect and then stamps the modified date
 * unless the element is locked or the property is excluded. Observers and change dispatch are held
 * in one ObservableProperties instance. Popup bubble entries are built by walking the current rule
 * manager's rules against this element.
 */
package app.de;

import app.IPayload;
import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItemGroup.GroupProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import notifications.NullNotification;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PropertyMeta;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.BubbleEntry;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.components.parsing.RvRuleManager.EvaluatedRule;
import util.config.RvCustomProperty;
import util.gen.ILineWriter;
import util.gen.RvUtilDate;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;

/**
 * Base class for design elements.
 *
 */
public abstract class RvDEBase implements IPayload, IRvPopupProvider, ISelectable {
    /**
     * Little support class that keeps track of observers for particular properties.
     */
    private final ObservableProperties m_observableProperties = new ObservableProperties();

    protected RvDEBase() {}
    /**
     * Empty by default; subclasses can override it to copy state from another element.
     */
    protected void overwriteFrom(RvDEBase source) {
    }

    @NotNull
    public abstract String printType();
    @NotNull
    public abstract String type();
    @Override @NotNull
    public String contextDependentType() {
        // Defaults to the plain type; subclasses can return a different label when context
        // matters.
        return type();
    }
    /**
     * For scripting. DO NOT CHANGE THIS NAME! will break scripts
     */
    @Reflect
    @NotNull
    public abstract String name();
    public abstract long id();
    @NotNull
    public final String getName() { return name(); }
    protected abstract boolean setName(String name, boolean bInformWorld);
    public abstract boolean isLocked();

    /**
     * By default only this element's own lock counts; containers can override it to include their
     * children.
     */
    public boolean containsLockedElements() { return isLocked(); }

    public abstract String getComments();
    public abstract boolean setComments(String sComments, boolean bInformWorld);
    /**
     * Objects.toString turns null into the text "null", so a null argument is stored as that
     * string rather than being rejected.
     */
    public boolean setComments(Object o) {
        return setComments(Objects.toString(o), true);
    }
    public abstract boolean isCommentShown();
    public abstract boolean setShowComment(boolean bShow, boolean bInformWorld);

    /**
     * Only String values are accepted; null and any other type return false without calling the
     * setter.
     */
    public boolean setComments(Object newValue, boolean bInformWorld) {
        if (newValue instanceof String) {
            return setComments((String) newValue, bInformWorld);
        } else {
            return false;
        }
    }

    /**
     * RvUtilFrom.toBoolean decides what counts as a boolean; when it yields null, the call returns
     * false and the typed setter is never invoked.
     */
    public boolean setShowComment(Object newValue, boolean bInformWorld) {
        Boolean b = RvUtilFrom.toBoolean(newValue);
        return b != null ? setShowComment(b.booleanValue(), bInformWorld) : false;
    }

    /**
     * Gets editable state for the element in general.
     * Does not differ between properties.
     * @see #isPropertyEditable(IProperty, Object) isPropertyEditable when specific editable states per property are required.  
     */
    public EditableState getEditable() {
        // Elements are read-only unless a subclass overrides this, which also makes isEditable
        // false and gives READ_ONLY to every property that falls through to getEditable in
        // isPropertyEditable.
        return EditableState.READ_ONLY;
    }
    /**
     * Gets editable state for the element in general.
     * Does not differ between properties.
     * @see #isPropertyEditable(IProperty, Object) isPropertyEditable when specific editable states per property are required.  
     */
    public boolean isEditable() {
        // Only ENABLED counts as editable; READ_ONLY and any other state give false.
        if (getEditable() == IProperty.EditableState.ENABLED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Does nothing for default implementation.
     */
    protected void setEditable(EditableState editable) {};

    public abstract String getCreatorName();

    /**
     * @param dateFormat String definition as specified by SimpleDateFormat
     */
    protected String getDateModifiedAsString(String dateFormat) {
        return RvUtilDate.getDateTimeString(getDateModified(), dateFormat);
    }
    /* (non-Javadoc)
     * Defaults to format yyyy/MM/dd
     */
    public String getDateModifiedAsString() { return getDateModifiedAsString("yyyy/MM/dd"); }

    /**
     * Returns null unless overridden, and getDateCreated falls back to this value.
     */
    public Date getDateModified() { return null; }
    public Date dateLastModified() { return getDateModified(); }

    protected boolean setDateModified(Date date) {
        return setDateModified(date, true);
    }
    protected abstract boolean setDateModified(Date date, boolean bInformWorld);
    /**
     * tries to convert arbitrary objects to date and set it as date modified.
     */
    protected final boolean setDateModified(Object obj) {
        return setDateModified(RvUtilDate.toDate(obj));
    }

    public String getDateCreatedAsString() { return getDateCreatedAsString("yyyy/MM/dd"); }
    public final String dateCreationString() { return getDateCreatedAsString(); }

    public final String dateCreationString(String dateFormat) {
        return getDateCreatedAsString(dateFormat);
    }

    public String getDateCreatedAsString(String dateFormat) {
        return RvUtilDate.getDateTimeString(getDateCreated(), dateFormat);
    }
    /**
     * With no separate creation date, the creation date reads the same as the modified date.
     */
    public Date getDateCreated() { return getDateModified(); }
    public final Date dateCreation() { return getDateCreated(); }

    protected boolean setDateCreated(Date date) {
        // By default the creation date is written into the modified date, matching getDateCreated,
        // which reads getDateModified.
        return setDateModified(date);
    }
    protected boolean setDateCreated(Object date) {
        return setDateCreated(RvUtilDate.toDate(date));
    }


    /**
     * When RvUtilDate.toDate cannot produce a date, nothing is set and the method returns false.
     */
    protected boolean setDateModified(String sDate) {
        Date date = RvUtilDate.toDate(sDate);
        if (date!=null) {
            return setDateModified(date);
        }
        return false;
    }

    protected void setDateCreated(String sDate) {
        // The pattern must match the slash-separated year/month/day text; a parse failure is
        // logged and leaves the date unchanged, without any exception reaching the caller.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        try {
            setDateCreated(format.parse(sDate));
        } catch (ParseException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public final
    void setDateCreation(Date date) { setDateCreated(date); }

    public boolean setCreatorName(String newValue) {
        // The default throws, so writing CREATOR through setValue fails unless a subclass
        // overrides this.
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Nullable
    public String getModifiedOrigin() { return null; }
    /**
     * @param modifiedOrigin Information about origin, e.g. program or platform that performed a modification.
     */
    public boolean setModifiedOrigin(@Nullable String modifiedOrigin) { return false; }

    @Nullable
    public Object getMetadata(@Nullable String sKey) {
        RvMetadataSet set =getMetadataSet();
        // A null metadata set is treated as having no entries, so any key gives null.
        return set==null ? null : set.getMetadata(sKey);
    }
    @Nullable
    protected abstract RvMetadataSet getMetadataSet();
    /**
     * @param consumer passes the key and value to the consumer
     */
    public void forEachMetadata(@NotNull BiConsumer<Object, Object> consumer) {
        // The consumer gets each key and value; this assumes getMetadataSet returns a non-null
        // set.
        getMetadataSet().forEach(consumer);
    }
    @Nullable
    public String getStringMetadata(String key) {
        // A missing metadata set gives an empty string instead of null.
        return getMetadataSet() == null ? "" : getMetadataSet().getStringMetadata(key);
    }
    @NotNull
    public String getStringMetadata(String key, @NotNull String valueifNull) {
        // valueifNull is returned both when there is no metadata set and when the set itself uses
        // it as its default.
        return getMetadataSet() == null ? valueifNull : getMetadataSet().getStringMetadata(key, valueifNull);
    }
    public abstract void addMetadata(String sKey, Object value, boolean bInformWorld);
    public abstract void removeMetadata(String sKey, boolean bInformWorld);

    /**
     * @return true if the hyperlink could be opened, otherwise false.
     */
    public boolean openHyperPath() {
        // The result of HyperPath.open is passed straight through, so false means the link from
        // getHyperlink could not be opened.
        return HyperPath.open(getHyperlink());
    }

    protected abstract HyperPath getHyperlink();

    @Override
    public void observeProperty(IProperty prop, Observer observer) {
        m_observableProperties.observeProperty(prop, observer);
    }

    @Override
    public void stopObservingParameter(IProperty prop, Observer observer) {
        m_observableProperties.stopObservingParameter(prop, observer);
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Base enum properties come first, then one PropertyMeta per string metadata key, built
        // again on each call.
        return Stream.concat(
                Stream.of(BaseProperty.values()),
                getMetaProps().stream());
    }

    /**
     * @return metadata with string keys as property tags.
     */
    @NotNull
    public List<PropertyMeta> getMetaProps() {
        // A fresh list is returned on each call, so callers may change it without affecting the
        // element.
        List<PropertyMeta> vPropsMeta = new ArrayList<>();
        RvMetadataSet metaData = getMetadataSet();

        // Elements without metadata yield an empty list rather than null.
        if (metaData == null) {
            return vPropsMeta;
        }
        for (Map.Entry<Object, Object> data : metaData.getIterableSet()) {
            // Entries with non-String keys are skipped, so they never show up as properties.
            if (data.getKey() instanceof String) {
                String sKey = (String)data.getKey();
                PropertyMeta propMeta = new PropertyMeta(sKey);

                vPropsMeta.add(propMeta);
            }
        }

        return vPropsMeta;
    }

    @Override
    public void dispatchPropertyChange(IProperty prop, Object oldValue) {
        m_observableProperties.dispatchPropertyChange(prop, oldValue);
    }

    @Override
    public Object getValue(IProperty prop) {
        // Metadata properties are checked before the enum conversion, because their values live in
        // the metadata set and not in fields.
        if (prop instanceof PropertyMeta) {
            PropertyMeta propMeta = (PropertyMeta)prop;
            return getMetadata(propMeta.getKey());
        }
        BaseProperty propBase = prop.as(BaseProperty.class);
        if (propBase == null)
            return IRvPopupProvider.super.getValue(prop);
        switch (propBase) {
            case NAME:
                // Boolean and long results are returned boxed; the dates come back as formatted
                // strings, not Date objects.
                return getName();
            case ID:
                return id();
            case LOCKED:
                return isLocked();
            case CREATOR:
                return getCreatorName();
            case DATE_MOD:
                return getDateModifiedAsString();
            case MOD_BY: {
                return getModifiedOrigin();
            }
            case DATE_CREATED:
                return getDateCreatedAsString();
            case COMMENT:
                return getComments();
            case SHOWCOMMENT:
                return isCommentShown();
            case TYPE_MS:
                return contextDependentType();
            case VERSION_SOFT:
                return "";
            case EXPORT:
                return "";
            default:
                // ICON has no case here, so it reaches this branch, gets logged and yields null.
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    @Override
    @Deprecated
    public String printValue(IProperty prop, ILineWriter writer) {
        // Only COMMENT is handled; every other base property is logged and gives the text
        // "Undefined".
        BaseProperty propBase = prop.as(BaseProperty.class);
        if (propBase == null)
            return IRvPopupProvider.super.printValue(prop, writer);
        switch (propBase) {
            case COMMENT:
                return getComments();
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".printValue(" + prop + ")");
                return "Undefined";
        }
    }

    @Override
    public String getValueAsString(IProperty prop) {
        BaseProperty propBase = prop.as(BaseProperty.class);
        // Custom properties are expected to go to the interface default, so only other non-base
        // properties are logged before that fallback.
        if (propBase == null) {
            // Custom properties fall back silently, everything else is logged.
            if (!(prop instanceof RvCustomProperty))
                Rvlog.logger.error("Falling back to IRvPropertyGetter.getValueAsString(" + prop + ")");
            return IRvPopupProvider.super.getValueAsString(prop);
        }
        switch (propBase) {
            case NAME:
                return name();
            case ID:
                return Long.toString(id());
            case CREATOR:
                return getCreatorName();
            case DATE_MOD:
                return getDateModifiedAsString();
            case MOD_BY: {
                return getModifiedOrigin();
            }
            case DATE_CREATED:
                return getDateCreatedAsString();
            case COMMENT: {
                String comment = getComments();
                // Semicolons become spaces and each run of newlines becomes one "|", so "a;b\n\nc"
                // becomes "a b|c" and the value fits on one line.
                comment = comment.replaceAll(";", " ");
                comment = comment.replaceAll("[\\n]+", "|");
                return comment;
            }
            case SHOWCOMMENT:
                // Objects.toString yields "true" or "false" from the boxed flag.
                return Objects.toString(isCommentShown());
            case TYPE_MS:
                return contextDependentType();
            case VERSION_SOFT:
                return "";
            case EXPORT:
                return "";
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
                return null;
        }
    }

    @Override
    public final boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        // bOk is true whenever the property was accepted, including cases that store nothing, such
        // as LOCKED, TYPE_MS and EXPORT.
        boolean bOk = setValueDirect(prop, newValue, bInformWorld);
        // A locked element keeps its modified date, and the date is written with the same
        // bInformWorld flag as the value.
        if (bOk && !isLocked() && shouldPropertyUpdateDate(prop)) {
            setDateModified(new Date(), bInformWorld);
        }
        return bOk;
    }
    private boolean shouldPropertyUpdateDate(IProperty prop) {
        // Excluded so an explicitly set modified or creation date is not immediately overwritten
        // with the current time.
        if (prop == BaseProperty.DATE_MOD || prop == BaseProperty.DATE_CREATED) {
            return false;
        }
        // Display flags for 2D, 3D and map drawing only change visibility, so toggling them does
        // not count as a modification.
        ElementProperty propEl = prop.as(ElementProperty.class);
        if (propEl != null) {
            switch (propEl) {
                case DRAWN: case DRAWN_IN_3D: case DRAWN_IN_MAP:
                    return false;
                default: return true;
            }
        }
        GroupProperty propGroup = prop.as(GroupProperty.class);
        if (propGroup != null) {
            // Changing a group's SHARE property is likewise excluded; every other property updates
            // the date.
            if (propGroup == GroupProperty.SHARE) {
                return false;
            }
        }
        return true;
    }
    /**
     * Sets value directly (without updating DATE_MOD value!)
     * Do not use this directly. Use {@link #setValue(IProperty, Object, boolean)} instead.
     * 
     * @param prop
     * @param newValue
     * @param bInformWorld
     * @return false if the property could not be set
     * 
     * @see #setValue(IProperty, Object, boolean)
     */
    protected boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
        if (prop instanceof PropertyMeta) {
            PropertyMeta propMeta = (PropertyMeta)prop;
            // Metadata writes always report success; addMetadata is responsible for any
            // notification.
            addMetadata(propMeta.getKey(), newValue, bInformWorld);
            return true;
        }
        BaseProperty propBase = prop.as(BaseProperty.class);
        if (propBase == null)
            return IRvPopupProvider.super.setValue(prop, newValue, bInformWorld);
        // The old value is read before the switch so the change event below can report what the
        // property held before the write.
        Object oldValue = getValue(prop);
        boolean bChanged = false;
        switch (propBase) {
            case NAME:
                if (newValue instanceof String) {
                    bChanged = setName((String) newValue, bInformWorld) ;
                }
                break;
            case ID:
                // IDs cannot be changed through properties.
                return false;
            case CREATOR:
                // The cast requires a String or null; any other type throws ClassCastException,
                // and the default setCreatorName throws as well.
                bChanged = setCreatorName((String) newValue);
                break;
            case DATE_MOD:
                // This calls the Object overload, which converts through RvUtilDate.toDate before
                // storing.
                bChanged = setDateModified(newValue);
                break;
            case MOD_BY:
                // MOD_BY needs a String or null, and the default setModifiedOrigin ignores it and
                // returns false.
                bChanged = setModifiedOrigin((String)newValue);
                break;
            case DATE_CREATED:
                bChanged = setDateCreated(newValue);
                break;
            case COMMENT:
                // COMMENT and SHOWCOMMENT return the setter's own result and skip the dispatch at
                // the end, leaving notification to those setters.
                return setComments(newValue, bInformWorld);
            case SHOWCOMMENT:
                return setShowComment(newValue, bInformWorld);
            case VERSION_SOFT:
                return false;
            case LOCKED:
                // LOCKED, TYPE_MS and EXPORT are accepted but store nothing, so they return true
                // without dispatching a change.
                break;
            case TYPE_MS:
                break;
            case EXPORT:
                break;
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
        }
        // A change event is sent only when the specific setter reported a change, so writing an
        // equal value stays silent.
        if (bChanged) {
            dispatchPropertyChange(prop, oldValue);
        }
        // Returns true for handled cases whether or not the value actually changed.
        return true;
    }
    @Override
    public EditableState isPropertyEditable(IProperty prop, Object context) {
        BaseProperty propBase = prop.as(BaseProperty.class);
        if (propBase == null)
            return IRvPopupProvider.super.isPropertyEditable(prop, context);

        switch(propBase) {
            case NAME:
                // Even when the element is otherwise editable, a locked element's name stays
                // read-only.
                if (isLocked()) {
                    return EditableState.READ_ONLY;
                }
                return getEditable();
            case ID:
                return EditableState.READ_ONLY;
            case CREATOR:
                return EditableState.READ_ONLY;
            case VERSION_SOFT:
                return EditableState.READ_ONLY;
            case SHOWCOMMENT:
                // Showing the comment and the export button are always enabled, so both still work
                // on read-only elements.
                return EditableState.ENABLED;
            case DATE_MOD:
                return EditableState.READ_ONLY;
            case MOD_BY:
                return EditableState.READ_ONLY;
            case DATE_CREATED:
                return EditableState.READ_ONLY;
            case TYPE_MS:
                return EditableState.READ_ONLY;
            case EXPORT:
                return EditableState.ENABLED;
            default:
                // COMMENT and LOCKED, like other base properties without a case, follow the
                // element-wide state from getEditable.
                return getEditable();
        }
   }

    /**
     * Adds content for the selectable Elements
     * @param popupContent
     */
    @Override
    public boolean addPopupContent(RvPopupContent popupContent) {
        // The element passes itself as the property provider, so rule evaluation reads this
        // element's values.
        return addCustomEntries(popupContent, this);
    }

    /**
     * Adds content based on rule definitions to bubble information
     * @param popupContent container
     * @param prov
     */
    public boolean addCustomEntries(RvPopupContent popupContent, IRvPropertyProvider prov) {
        RvRuleManager man = RvRuleManager.getCurrent();
        // Nothing is added when the provider is null or rule processing is turned off; the method
        // then returns false.
        if (prov!=null && man.isEnabled()) {

            // This is run for each rule node walked; each node is treated as a RuleAction and
            // evaluated against the provider, and results without a property add no entry.
            Consumer<RuleNode> whatToApply = (nodeRuleAction) -> {
                EvaluatedRule eval = RvRuleManager.evalBubbleRule((RuleAction)nodeRuleAction, prov, NullNotification.NULL);
                if (eval!=null && eval.prop != null) {
                    // The wildcard rule expands into one entry per custom attribute whose string
                    // value passes the visibility check, and those entries are added with the
                    // final flag set to true.
                    if (eval.prop == IProperty.PROP_ALL_CUSTOM) {
                        RvCustomProperty.streamAttributes().forEach(p -> {
                            String sValue = prov.getValueAsString(p);
                            if (RvRuleManager.isBubbleVisible(sValue)) {
                                popupContent.addContent(new BubbleEntry(this, getTextFor(p.getCaption().toString(), sValue, eval.bCollapsed), null, true));
                            }
                        });
                    } else {
                        // A single-property rule adds one entry whose text uses the property name
                        // and the evaluated text.
                        popupContent.addContent(new BubbleEntry(this, getTextFor(eval), null, eval.bCollapsed));
                    }
                }
            };
            // The extra debug line is only written when verbosity is above 1.
            if (man.verbosity()>1) {
                Rvlog.logger.debug("Applying custom bubble rules for "+prov.getValue(BaseProperty.NAME));
            }
            // The result of walkNodes becomes the method's result.
            return man.walkNodes(whatToApply, prov);
        }
        return false;
    }

    public static RvTranslation getTextFor(@NotNull EvaluatedRule eval) {
        return getTextFor(eval.prop.name(), eval.sText, eval.bCollapsed);
    }
    public static RvTranslation getTextFor(@NotNull String sCaption, @NotNull String sValue, boolean bCollapsed) {
        // For example, caption "Name" and value "Pump" give "Name: Pump"; when collapsed it is
        // indented by four spaces to read as a sub-entry.
        String sText = sCaption+": "+sValue;
        if (bCollapsed) {
            sText = "    "+sText;
        }
        // Wrapped as a non-translation, so the text is shown as is rather than looked up for
        // translation.
        return new RvNonTranslation(sText);
    }

    /**
     * Adds meta data to the current one, unless a key is set twice, in that case
     * the new one overwrites the old.
     * This doesn't set the element's modified date; it can be set explicitly
     * via {@link #setDateModified(Date)}.
     */
    public void putAll(RvMetadataSet dataSet) {
        // This assumes a non-null metadata set and sends no property change, since it bypasses
        // setValue.
        getMetadataSet().putAll(dataSet);
    }

    /**
     * Convenience method: Set all key/value all strings: Set metadata."key"."value" with existing keys updated, new ones appended.
     */
    public void putAll(RvStringMap dataSet) {
        // Keys that already exist are updated and new keys are appended; the modified date is left
        // as it is here too.
        getMetadataSet().putAll(dataSet);
    }

    public abstract void setDrawnAll(boolean bDrawn, boolean bInformWorld);
    public boolean isDirty() {
        // Elements report clean unless a subclass tracks changes.
        return false;
    }
    /**
     * @throws UnsupportedOperationException for default implementation
     */
    public boolean setDirty() { throw new UnsupportedOperationException(); }
    /**
     * @throws UnsupportedOperationException for default implementation when in editor mode
     * @return false for default implementation
     */
    public boolean setDirty(boolean bDirty) {
        // Outside editor mode, or when no app state exists, the call does nothing and returns
        // false.
        RvAppState as = RvAppState.getCurrent();
        if (as != null && as.getEditorMode()) {
            throw new UnsupportedOperationException();
        }
        return false;
    }

    /**
     * Built-in properties every design element supports, each tied to the field type used to edit
     * or display it; the Scriptable aliases are the names scripts may use, with DATE_CREATED
     * reachable under two names and EXPORT exposed as EXPORT_SCRIPT.
     */
    public enum BaseProperty implements IProperty {
        @Scriptable (aliases = "NAME", providerClass = RvDEBase.class) NAME       (TypeField.STRING),
        /**
         * ID has no Scriptable annotation, unlike the other constants.
         */
        ID         (TypeField.INTEGER),
        @Scriptable (aliases = "ICON", providerClass = RvDEBase.class) ICON       (TypeField.STRING),
        @Scriptable (aliases = "LOCKED", providerClass = RvDEBase.class) LOCKED     (TypeField.BOOLEAN),
        @Scriptable (aliases = "CREATOR", providerClass = RvDEBase.class) CREATOR    (TypeField.STRING),
        @Scriptable (aliases = "DATE_MOD", providerClass = RvDEBase.class) DATE_MOD   (TypeField.STRING),
        @Scriptable (aliases = "MOD_BY", providerClass = RvDEBase.class) MOD_BY      (TypeField.STRING),
        @Scriptable (aliases = {"DATE_CREATED", "DATECREATION"}, providerClass = RvDEBase.class) DATE_CREATED (TypeField.STRING),
        @Scriptable (aliases = "COMMENT", providerClass = RvDEBase.class) COMMENT     (TypeField.STRING_MULTILINE),
        @Scriptable (aliases = "SHOWCOMMENT", providerClass = RvDEBase.class) SHOWCOMMENT (TypeField.BOOLEAN),
        @Scriptable (aliases = "TYPE_MS", providerClass = RvDEBase.class) TYPE_MS     (TypeField.STRING),
        @Scriptable (aliases = "VERSION_SOFT", providerClass = RvDEBase.class) VERSION_SOFT(TypeField.STRING),
        @Scriptable (aliases = "EXPORT_SCRIPT", providerClass = RvDEBase.class) EXPORT     (TypeField.BUTTON);
        /**
         * Set once by the constructor and only read afterwards through getTypeField.
         */
        private TypeField m_typeField;
        BaseProperty(TypeField typeField) {
            m_typeField = typeField;
        }
        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    };
}
