package com.dorlera.exam.module.core.content;

import com.dorlera.exam.module.ValidationFault;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Builds a {@link RuntimeConfiguration} from SAX callbacks. Each parse of a runtime_configuration element starts
 * a new configuration with the defaults; its font and color elements override them. A value that does not
 * convert is a fault, labelled with the component name, and leaves the default in place.
 */
public final class RuntimeConfigurationDocument implements DocumentContext {

    /**
     * Each constant makes the handler for its tag. Documents are matched on the tag name, not on
     * the constant name.
     */
    public enum RuntimeConfigurationElement implements Element {
        RUNTIME_CONFIGURATION("runtime_configuration") {
            // The parent is ignored, so a runtime_configuration at any depth starts a fresh
            // configuration and replaces the document's one.
            ElementHandler createHandler(RuntimeConfigurationDocument document, ElementHandler parentElementHandler) {
                return new RuntimeConfigurationElementHandler(this, document);
            }
        },
        FONT("font") {
            ElementHandler createHandler(RuntimeConfigurationDocument document, ElementHandler parentElementHandler) {
                return new FontElementHandler(this, document, parentElementHandler);
            }
        },
        COLOR("color") {
            ElementHandler createHandler(RuntimeConfigurationDocument document, ElementHandler parentElementHandler) {
                return new ColorElementHandler(this, document, parentElementHandler);
            }
        };

        /**
         * Matches tag names ignoring case; returns null for an unknown tag.
         */
        public static RuntimeConfigurationElement forName(String name) {
            // A null name matches nothing, because equalsIgnoreCase(null) is false.
            for (RuntimeConfigurationElement element : RuntimeConfigurationElement.values())
                if (element.name.equalsIgnoreCase(name))
                    return element;
            return null;
        }

        private final String name;

        private RuntimeConfigurationElement(String name) {
            this.name = name;
        }

        abstract ElementHandler createHandler(RuntimeConfigurationDocument document, ElementHandler parentElementHandler);

        public String getName() {
            return name;
        }
    }

    /**
     * Reads zoom, locale and text_direction and starts the new configuration.
     */
    private static final class RuntimeConfigurationElementHandler extends BaseElementHandler {
        private final RuntimeConfigurationDocument document;
        /**
         * Set in begin. The font and color children read it through their parent handler.
         */
        private RuntimeConfiguration runtimeConfiguration;

        RuntimeConfigurationElementHandler(Element element, RuntimeConfigurationDocument document) {
            super(element);
            this.document = document;
        }

        public void begin(String name, Attributes attributes) {
            // Created before any attribute is read. A bad attribute therefore leaves its default,
            // and a second runtime_configuration element discards everything the first one set.
            runtimeConfiguration = new RuntimeConfiguration();
            document.runtimeConfiguration = runtimeConfiguration;

            String zoom = attributes.getValue("zoom");
            String locale = attributes.getValue("locale");
            String textDirection = attributes.getValue("text_direction");

            if (zoom != null) {
                try {
                    double value = Double.parseDouble(zoom);
                    // NaN fails this test as well.
                    if (!(value > 0)) {
                        // Thrown so that a value that parses but is not positive gets the same
                        // fault as one that does not parse.
                        throw new NumberFormatException();
                    }
                    runtimeConfiguration.setZoom(value);
                } catch (NumberFormatException e) {
                    document.addFault("zoom '" + zoom + "' is not a positive number.");
                }
            }

            if (locale != null) {
                // "en_US" is accepted as well as the language tag "en-US".
                Locale value = Locale.forLanguageTag(locale.replace('_', '-'));
                // forLanguageTag does not throw on a malformed tag; it drops what it cannot read.
                // An empty language is the only sign of failure, e.g. "12" gives an empty
                // language.
                if (value.getLanguage().isEmpty()) {
                    document.addFault("locale '" + locale + "' is not a language tag.");
                } else {
                    runtimeConfiguration.setLocale(value);
                }
            }

            if (textDirection != null) {
                // Matched ignoring case, so "RTL" is accepted.
                if ("ltr".equalsIgnoreCase(textDirection)) {
                    runtimeConfiguration.setLTRText(true);
                } else if ("rtl".equalsIgnoreCase(textDirection)) {
                    runtimeConfiguration.setLTRText(false);
                } else {
                    document.addFault("text_direction '" + textDirection + "' is neither 'ltr' nor 'rtl'.");
                }
            }
        }

        public void end() {
            /* do nothing */
        }

        public void setContent(String content) {
            /* do nothing */
        }
    }

    /**
     * Base of the font and color handlers: they must sit inside runtime_configuration and name a category.
     */
    private abstract static class CategoryElementHandler extends BaseElementHandler {
        protected final RuntimeConfigurationDocument document;
        private final RuntimeConfigurationElementHandler parentHandler;

        CategoryElementHandler(Element element, RuntimeConfigurationDocument document, ElementHandler parentHandler) {
            super(element);
            this.document = document;
            // Any other parent, or none, leaves this null. getRuntimeConfiguration reports that as
            // a fault when begin runs.
            this.parentHandler = parentHandler instanceof RuntimeConfigurationElementHandler ?
                (RuntimeConfigurationElementHandler) parentHandler : null;
        }

        /**
         * Returns the configuration being read, or null after recording a fault when the element is not inside
         * runtime_configuration.
         */
        protected RuntimeConfiguration getRuntimeConfiguration() {
            if (parentHandler == null) {
                document.addFault("'" + getElement().getName() + "' must be inside '"
                    + RuntimeConfigurationElement.RUNTIME_CONFIGURATION.getName() + "'.");
                return null;
            }
            // The parent's begin has already run and set this configuration, because SAX starts
            // the parent before the child.
            return parentHandler.runtimeConfiguration;
        }

        /**
         * Returns the constant of a category written in any case, or null after recording a fault.
         */
        protected <E extends Enum<E>> E toCategory(Class<E> type, String category) {
            if (category != null) {
                // Matches the constant name ignoring case, e.g. "item_text" gives ITEM_TEXT.
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(category)) {
                        return constant;
                    }
                }
            }
            // A missing category attribute also ends here and is reported as 'null'.
            document.addFault("'" + getElement().getName() + "' category '" + category + "' is unknown.");
            return null;
        }

        public void end() {
            /* do nothing */
        }

        public void setContent(String content) {
            /* do nothing */
        }
    }

    /**
     * Reads a font: category, face and size (unscaled). A face or size left out keeps the current one.
     */
    private static final class FontElementHandler extends CategoryElementHandler {
        FontElementHandler(Element element, RuntimeConfigurationDocument document, ElementHandler parentHandler) {
            super(element, document, parentHandler);
        }

        public void begin(String name, Attributes attributes) {
            RuntimeConfiguration runtimeConfiguration = getRuntimeConfiguration();
            if (runtimeConfiguration == null) {
                return;
            }
            RuntimeConfiguration.FontCategory category =
                toCategory(RuntimeConfiguration.FontCategory.class, attributes.getValue("category"));
            if (category == null) {
                return;
            }

            // The unscaled font is taken, so a size left out keeps the unscaled size rather than
            // one already multiplied by the zoom.
            Font font = runtimeConfiguration.getUnscaledFont(category);
            String face = attributes.getValue("face");
            String size = attributes.getValue("size");
            int fontSize = font.getSize();

            if (size != null) {
                try {
                    fontSize = Integer.parseInt(size);
                    if (fontSize <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    document.addFault("font size '" + size + "' is not a positive whole number.");
                    // A bad size drops the whole element, its face included.
                    return;
                }
            }

            // The style always comes from the current font. A face name is not checked, so an
            // unknown face is not a fault.
            runtimeConfiguration.setFont(category, new Font(face == null ? font.getName() : face, font.getStyle(), fontSize));
        }
    }

    /**
     * Reads a colour: category and value ("#rrggbb" or an HTML colour name).
     */
    private static final class ColorElementHandler extends CategoryElementHandler {
        ColorElementHandler(Element element, RuntimeConfigurationDocument document, ElementHandler parentHandler) {
            super(element, document, parentHandler);
        }

        public void begin(String name, Attributes attributes) {
            RuntimeConfiguration runtimeConfiguration = getRuntimeConfiguration();
            if (runtimeConfiguration == null) {
                return;
            }
            RuntimeConfiguration.ColorCategory category =
                toCategory(RuntimeConfiguration.ColorCategory.class, attributes.getValue("category"));
            if (category == null) {
                return;
            }

            String value = attributes.getValue("value");
            Color color = null;
            try {
                color = toColor(value);
            } catch (RuntimeException e) {
                // ColorUtil rejects an empty value, an unknown name and a bad "#" value.
            }
            // A thrown exception and a null result both end here with the same fault.
            if (color == null) {
                document.addFault("color value '" + value + "' is not a colour.");
                return;
            }
            runtimeConfiguration.setColor(category, color);
        }
    }

    private static final String DESCRIPTION = "Runtime Configuration Document";

    private String componentName;
    /**
     * validate replaces this list rather than clearing it, so a list already returned does not
     * gain later faults.
     */
    private List<ValidationFault> faults = new ArrayList<ValidationFault>();
    /**
     * Starts with the defaults, so a document without runtime_configuration still yields a
     * configuration.
     */
    private RuntimeConfiguration runtimeConfiguration = new RuntimeConfiguration();

    /**
     * Elements without a handler are faults here.
     *
     * @see com.dorlera.exam.module.core.content.DocumentContext#areUnhandledElementsContent()
     */
    public boolean areUnhandledElementsContent() {
        // With false, SimpleXMLParser reports any tag other than these three as a fault.
        return false;
    }

    private void addFault(String message) {
        // componentName is null until setComponentName is called.
        faults.add(new ValidationFault(componentName, message));
    }

    public ElementHandler createHandler(String elementName, ElementHandler parentElementHandler) {
        RuntimeConfigurationElement element = RuntimeConfigurationElement.forName(elementName);
        return element == null ? null : element.createHandler(this, parentElementHandler);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * @return the configuration read by the last parse; the defaults before any parse
     */
    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    /**
     * No schema: the handlers check the values.
     */
    public String getSchemaPath() {
        return null;
    }

    /**
     * Sets the name that labels the faults of this document.
     *
     * @param componentName the component name
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Returns the faults of the values read since the last call, and starts a new list for the next document.
     */
    public List<ValidationFault> validate() {
        List<ValidationFault> result = faults;
        faults = new ArrayList<ValidationFault>();
        return result;
    }
}
