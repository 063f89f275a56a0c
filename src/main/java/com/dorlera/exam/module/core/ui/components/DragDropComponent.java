package com.dorlera.exam.module.core.ui.components;

import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.NodeType;
import com.dorlera.core.content.ValidationSource;
import com.dorlera.core.content.serialize.AttributeAnnotationType;
import com.dorlera.core.content.serialize.ContentModelService;
import com.dorlera.core.content.serialize.ContentModelServiceImpl;
import com.dorlera.core.content.serialize.NodeParseInformation;
import com.dorlera.core.content.serialize.ParsingFault;
import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.ui.components.dragdrop.DragDropCanvas;
import com.dorlera.exam.module.core.ui.components.dragdrop.Target;
import com.dorlera.exam.module.core.ui.components.dragdrop.Token;
import com.dorlera.exam.module.core.ui.components.dragdrop.TokenHolder;
import com.dorlera.exam.module.core.ui.components.dragdrop.TokenSource;
import com.dorlera.exam.module.core.ui.components.dragdrop.VisualComponentFactory;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.DragDropState;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.ResponseCommunicator;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.ResponseCommunicatorImpl;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.TargetAndExclusions;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.services.ResourceLocator;
import com.dorlera.exam.module.ui.ResponseComponent;
import com.dorlera.exam.module.ui.ResponseComponentListener;
import com.dorlera.exam.module.ui.ResponseDescriptor;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Standard DragDropComponent implementation.
 *
 */
public final class DragDropComponent implements ResponseComponent {
    private static final String CONTENT_MODEL_CONTEXT =
        "com/dorlera/exam/module/core/ui/components/dragdrop/content/DragDropContentModelService.spring.xml";

    private static final String COMPONENT_NAME = "dragdrop";

    private final ContentModelService contentParser;
    private ContentNode contentModelRoot;
    private DragDropCanvas dragDropCanvas;
    private Set<String> fileResources;
    private LoggingService logger;
    private String name = "set on spring bean";
    /**
     * Set by release and cleared again by init, so a released component can be initialised afresh.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private ResourceLocator resourceLocator;
    private ResponseCommunicator responseCommunicator;
    /**
     * The lists start empty rather than null so that the getters and isViewedCompletely work
     * before init.
     */
    private List<ResponseDescriptor> responses = Collections.emptyList();
    private RuntimeConfiguration runtimeConfiguration;
    private SimpleXMLParser runtimeConfigurationParser;
    private String runtimeConfigurationString;
    private List<Target> targets = Collections.emptyList();
    private List<Token> tokens = Collections.emptyList();
    private List<TokenSource> tokenSources = Collections.emptyList();

    public DragDropComponent() {
        super();
        // Resource paths build up across every deserialization and are never cleared, so a second
        // load adds to the first.
        this.fileResources = new HashSet<String>();
        this.contentParser = new ContentModelServiceImpl(CONTENT_MODEL_CONTEXT);
    }

    /**
     * Applies the runtime configuration.
     *
     * @param runtimeConfigurationString The runtime configuration.
     */
    public void applyRuntimeConfig(final String runtimeConfigurationString) {
        // Also requires that init has already set the parser and canvas; otherwise this throws
        // NullPointerException.
        Validator.notEmpty("runtimeConfigurationString", runtimeConfigurationString);
        checkReleased();

        //only apply the runtimeConfiguration when it's not the same String.
        if (!runtimeConfigurationString.equals(this.runtimeConfigurationString)) {
            this.runtimeConfigurationString = runtimeConfigurationString;
            this.runtimeConfigurationParser.parse(runtimeConfigurationString);
            RuntimeConfigurationDocument document =
                (RuntimeConfigurationDocument) this.runtimeConfigurationParser.getDocumentContext();
            this.runtimeConfiguration = document.getRuntimeConfiguration();
            this.dragDropCanvas.setRuntimeConfiguration(runtimeConfiguration);
        }
    }

    /**
     * A null state means there is nothing to restore.
     */
    private void applyState(final ComponentState componentState) {
        if (componentState == null) {
            return;
        }

        // The message shows the type that was actually received, not the expected one.
        if (!(componentState instanceof DragDropState)) {
            throw new IllegalStateException("Expected componentState type of [" + componentState.getClass() + "].");
        }

        // Restoring is skipped when the state already matches, which avoids reapplying every
        // response.
        if (!componentState.equals(getState())) {
            String stateString = ((DragDropState) componentState).getState();
            // The state string has the form "target=token|target=token"; splitting on the first
            // "=" keeps any later "=" inside the value, and a part with no "=" throws
            // ArrayIndexOutOfBoundsException.
            for (String subState : stateString.split("\\|")) {
                final String[] stateParts = subState.split("=", 2);
                setResponse(stateParts[0], stateParts[1]);
            }
        }
    }

    private void checkReleased() {
        if (this.released.get()) {
            throw new IllegalStateException(getClass().getName() + " already released.");
        }
    }

    /**
     * Same as the headless version, but a missing model root is an error here because the canvas
     * cannot be built without it.
     */
    private ComplexResult deserializeContentModel(final String componentConfiguration) {
        ComplexResult result = deserializeContentModelHeadless(componentConfiguration);
        if (contentModelRoot == null) {
            throw new IllegalStateException("");
        }
        return result;
    }

    private ComplexResult deserializeContentModelHeadless(final String componentConfiguration) {
        Validator.notNull("componentConfiguration", componentConfiguration);

        ComplexResult result = new ComplexResult();

        ContentModelService.NodeResult nodeResult = contentParser.toNode(componentConfiguration);
        NodeParseInformation parseInformation = nodeResult.getParseInformation();

        //First, capture any compilation errors:
        Iterable<ParsingFault> parsingFaults = parseInformation.getParsingFaults();
        // Parsing faults are collected but do not set hasErrors; only validation errors do, so a
        // model with only parsing faults can still count as successful.
        for (ParsingFault parsingFault : parsingFaults) {
            Element faultyElement = parsingFault.getElement();
            int line = parseInformation.getSourceLineNumber(faultyElement);

            String message = String.format("line: %s, %s", line, parsingFault.getMessage());

            result.addFault(new ValidationFault(faultyElement.getNodeName(), message));
        }

        //Grab the model root:
        contentModelRoot = nodeResult.getNode();
        // Validation and resource capture need a root; without one the result holds only the
        // parsing faults.
        if (contentModelRoot != null) {
            //validate:
            ComplexResult cr = validateContentModel(parseInformation);

            // hasErrors is overwritten from the validation result, which is correct only because
            // nothing earlier sets it.
            result.setHasErrors(cr.hasErrors());
            result.addFaults(cr.getFaults());

            //capture any fileResources:
            Iterable<Object> references = contentParser.getDataByAnnotation(contentModelRoot, AttributeAnnotationType
                .EXTERNAL_REFERENCE);
            for (Object reference : references) {
                this.fileResources.add((String) reference);
            }
        }

        return result;
    }

    /**
     * Returns the Java {@link JComponent} associated with this interface if it has one.
     *
     * @return A {@link JComponent} or null if there isn't one.
     */
    public JComponent getComponent() {
        return dragDropCanvas;
    }

    /**
     * @return A collection of fileResources this component is using.
     */
    public Collection<String> getFileResources() {
        return Collections.unmodifiableSet(this.fileResources);
    }

    /**
     * Returns the responses derived from this component.
     *
     * @return A List of {@link com.dorlera.exam.module.ui.ResponseDescriptor}s.
     */
    public List<ResponseDescriptor> getResponses() {
        return Collections.unmodifiableList(responses);
    }

    /**
     * Returns the current component state.
     *
     * @return The ComponentState.
     */
    public ComponentState<String> getState() {
        return responseCommunicator.getCurrentState();
    }

    /**
     * Builds one entry per response ident, each carrying the token idents that are excluded from
     * that target.
     */
    private List<TargetAndExclusions> getTargetAndExclusions() {
        Collection<Object> idents = contentParser
            .getDataByAnnotation(contentModelRoot, AttributeAnnotationType.RESPONSE_IDENT);
        List<TargetAndExclusions> taes = new ArrayList<TargetAndExclusions>(idents.size());

        for (Object ident : idents) {
            TargetAndExclusions tae = new TargetAndExclusions((String) ident);
            taes.add(tae);
            Iterable<Object> restrictions = contentParser.getScopedDataByAnnotation(contentModelRoot, AttributeAnnotationType
                .RESPONSE_IDENT, tae.getTargetIdent(), AttributeAnnotationType.IDENT_EXCLUSION);
            for (Object restriction : restrictions) {
                tae.addTokenRestriction((String) restriction);
            }
        }

        return taes;
    }

    /**
     * An unknown ident is a content or state mismatch and throws rather than being ignored.
     */
    private Target getTargetForIdent(final String ident) {
        Validator.notNull("ident", ident);

        //scan the target list:
        for (Target target : targets) {
            if (ident.equals(target.getIdent())) {
                return target;
            }
        }

        //we didn't find it:
        throw new IllegalStateException(String.format("Target ident [%s] was not found.", ident));
    }

    private Token getTokenForIdent(final String ident) {
        Validator.notNull("ident", ident);

        //tokens may be blank, so this is allowed (it's a reset).
        if ("".equals(ident)) {
            return null;
        }

        //scan the token list:
        for (Token token : tokens) {
            if (ident.equals(token.getIdent())) {
                return token;
            }
        }

        //we didn't find it:
        throw new IllegalStateException(String.format("Token ident [%s] was not found.", ident));
    }

    private List<String> getTokenIdents() {
        Collection<Object> idents = contentParser
            .getDataByAnnotation(contentModelRoot, AttributeAnnotationType.OPTION_IDENT);
        List<String> tokenIdents = new ArrayList<String>(idents.size());

        for (Object ident : idents) {
            tokenIdents.add((String) ident);
        }

        return tokenIdents;
    }

    /**
     * Initializes this component for use.
     *
     * @param componentConfiguration A String representing the component content.
     * @param runtimeConfigurationString A String representing the runtime configuration settings affecting this component.
     * @param componentListener A ResponseComponentListener.
     * @param state The ComponentState to restore to.
     */
    @Override
    public void init(final String componentConfiguration, final String runtimeConfigurationString,
        final ResponseComponentListener componentListener, final ComponentState state) {
        Validator.notNull("componentConfigurationString", componentConfiguration);
        Validator.notEmpty("runtimeConfigurationString", runtimeConfigurationString);
        Validator.notNull("componentListener", componentListener);

        // The released flag is cleared first so that applyRuntimeConfig's release check passes on
        // re-init.
        this.released.set(false);

        // The canvas only exists after a full init, so a second call reapplies the runtime
        // configuration and state without rebuilding the UI.
        if (dragDropCanvas == null) {
            this.runtimeConfigurationString = runtimeConfigurationString;

            //setup the XML parser:
            this.runtimeConfigurationParser.setLoggingEnabled(true);
            RuntimeConfigurationDocument document =
                (RuntimeConfigurationDocument) this.runtimeConfigurationParser.getDocumentContext();
            // The component name must be set before the configuration is read so that it can apply
            // to this component.
            document.setComponentName(this.name);
            this.runtimeConfigurationParser.parse(runtimeConfigurationString);
            this.runtimeConfiguration = document.getRuntimeConfiguration();

            ComplexResult result = deserializeContentModel(componentConfiguration);
            if (result.hasErrors()) {
                throw new IllegalStateException("Unable to deserialize component configuration.");
            }

            //build the graphic canvas UI and its various supporting classes/components:
            this.responseCommunicator = new ResponseCommunicatorImpl(logger);
            this.responseCommunicator.setResponseComponentListener(componentListener);
            VisualComponentFactory factory = new VisualComponentFactory(this.runtimeConfiguration, resourceLocator,
                                                                        responseCommunicator, this.logger);
            this.dragDropCanvas = (DragDropCanvas) factory.makeCanvas(contentModelRoot);
            this.tokenSources = dragDropCanvas.getTokenSources();

            //derive responses:
            this.targets = dragDropCanvas.getTargets();
            this.tokens = dragDropCanvas.getTokens();
            this.responses = responseCommunicator.buildResponsesFromComponents(targets, tokens);
        } else {
            applyRuntimeConfig(runtimeConfigurationString);
        }

        // State is applied last because it needs the targets and tokens from the canvas.
        applyState(state);
    }

    /**
     * Loads the component but not the associated graphic widget.  Useful for loading components for validation or meta-data
     * retrieval where the content is not being used in the application.
     *
     * @param componentConfiguration The content to initialize with.
     *
     * @return A List of ValidationFaults encountered during compilation of the componentConfiguration; empty if
     * no problems were encountered.
     */
    public List<ValidationFault> initHeadless(final String componentConfiguration) {
        Validator.notNull("componentConfigurationString", componentConfiguration);
        // Needs no canvas and no runtime configuration; responses come from the annotated idents
        // instead of from built components.
        checkReleased();

        ComplexResult result = deserializeContentModelHeadless(componentConfiguration);
        if (!result.hasErrors()) {
            //derive responses:
            ResponseCommunicator communicator = new ResponseCommunicatorImpl(logger);
            this.responses = communicator.buildResponsesFromIdents(getTargetAndExclusions(), getTokenIdents());
        }

        return result.getFaults();
    }

    /**
     * Returns whether this component has a fixed height (true) or can be variable (false).
     *
     * @return true when the component has a fixed height.
     */
    public boolean isFixedHeight() {
        return false;
    }

    /**
     * Returns whether this component has a fixed width (true) or can be variably sized (false).
     *
     * @return true when the component has a fixed width.
     */
    public boolean isFixedWidth() {
        return false;
    }

    /**
     * Returns a boolean indicating whether this component has been rendered unusable.
     *
     * @return true when it has been released.
     */
    public boolean isReleased() {
        return released.get();
    }

    /**
     * Vacuously true when there are no token sources, as before init.
     */
    public boolean isViewedCompletely() {
        for (TokenSource tokenSource : this.tokenSources) {
            if (!tokenSource.isViewedCompletely()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases this component from use.
     */
    public void release() {
        // Only the canvas is dropped; the model and lists stay in place until init is called
        // again.
        this.released.set(true);
        this.dragDropCanvas = null;
    }

    /**
     * Sets a specified response value.
     *
     * @param respIdent The identifier for the response.
     * @param responseValue The value of the response.
     */
    public void setResponse(final String respIdent, final String responseValue) {
        Validator.notNull("respIdent", respIdent);
        Validator.notNull("responseValue", responseValue);

        //tell the communicator we're setting state.
        this.responseCommunicator.setRestoringState(true);

        try {
            //we need to find the target by ident and apply the token by ident:
            Target target = getTargetForIdent(respIdent);

            //pick up the prior token:
            String priorTokenIdent = target.getValue();
            // The target's current token goes back to its original source before the new one is
            // placed, so one target never holds two tokens.
            if (!"".equals(priorTokenIdent)) {
                Token priorToken = getTokenForIdent(priorTokenIdent);
                target.pickupToken(priorToken);
                priorToken.getOriginalTokenSource().dropToken(priorToken);
            }

            //now get the new Token and apply it:
            Token token = getTokenForIdent(responseValue);
            if (token != null) {
                TokenHolder holder = token.getTokenHolder();
                // The holder may return a different token instance than the one passed in, so the
                // returned one is used.
                token = holder.pickupToken(token);
                // Shifting closes the gap the removed token left in its holder.
                holder.shiftTokens();
                target.dropToken(token);
            }
        } finally {
            //restore:
            this.responseCommunicator.setRestoringState(false);
        }
    }

    /**
     * Enables or disables input.
     *
     * @param enabled true to allow input, false to disable.
     */
    public void setInputEnabled(final boolean enabled) {
        checkReleased();

        if (dragDropCanvas == null) {
            throw new IllegalStateException("Call to setInputEnabled() prior to init().");
        }

        dragDropCanvas.setInputEnabled(enabled);
    }

    /**
     * Sets the Logger instance.
     *
     * @param logger The logger to set.
     */
    public void setLogger(final LoggingService logger) {
        this.logger = logger;
    }

    /**
     * Sets the name of the component.
     *
     * @param name The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets the ResourceLocator instance.
     *
     * @param resourceLocator The resource locator to set.
     */
    public void setResourceLocator(final ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    public void setRuntimeConfigurationParser(final SimpleXMLParser runtimeConfigurationParser) {
        this.runtimeConfigurationParser = runtimeConfigurationParser;
    }

    /**
     * Only error-level faults are returned and make the load fail; warnings are just logged.
     */
    private ComplexResult validateContentModel(final NodeParseInformation parseInformation) {
        ComplexResult result = new ComplexResult();

        Map<ValidationSource, Collection<NodeFault>> contentFaults = contentParser.validateTree(contentModelRoot);
        for (Map.Entry<ValidationSource, Collection<NodeFault>> entry : contentFaults.entrySet()) {
            ContentNode sourceNode = entry.getKey().getNode();
            for (NodeFault nodeFault : entry.getValue()) {
                StringBuilder msg = new StringBuilder();
                String sourceName = sourceNode.getName();
                if (sourceName != null) {
                    // Message format is "'name'[type]  line: N, fault", and any missing part is
                    // left out.
                    msg.append('\'');
                    msg.append(sourceName);
                    msg.append('\'');
                }
                NodeType sourceType = sourceNode.getType();
                if (sourceType != null) {
                    msg.append('[');
                    msg.append(sourceType);
                    msg.append(']');
                }
                msg.append("  line: ");
                msg.append(parseInformation.getSourceLineNumber(sourceNode));
                msg.append(", ");
                msg.append(nodeFault.toString());
                if (nodeFault.isError()) {
                    result.setHasErrors(true);
                    result.addFault(new ValidationFault(COMPONENT_NAME, msg.toString()));
                } else {
                    this.logger.warn(msg.toString());
                }
            }
        }

        return result;
    }

    /**
     * Collects faults and a separate error flag; the fault list is returned live and is not
     * copied.
     */
    private static class ComplexResult {
        private final List<ValidationFault> faults;
        private boolean hasErrors;

        private ComplexResult() {
            super();
            this.faults = new ArrayList<ValidationFault>();
        }

        public void addFault(final ValidationFault validationFault) {
            this.faults.add(validationFault);
        }

        public void addFaults(final List<ValidationFault> validationFaults) {
            this.faults.addAll(validationFaults);
        }

        public List<ValidationFault> getFaults()
        {
            return this.faults;
        }

        public boolean hasErrors() {
            return hasErrors;
        }

        public void setHasErrors(final boolean hasErrors) {
            this.hasErrors = hasErrors;
        }
    }
}
