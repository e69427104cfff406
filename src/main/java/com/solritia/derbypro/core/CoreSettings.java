/*
 * Holds the program's user-adjustable options as typed property objects, grouped by name prefix
 * into general, display appearance, race, track, finish line, hardware and advanced settings. Each
 * option is a final field created with its starting value. Accessor methods wrap each field in a
 * getter, a setter and, for most options, a method that returns the property object itself, so
 * callers can read, write or bind to the same instance. The constructor calls the inherited
 * initialize() only after every field initializer has run. The starting locale is picked once,
 * during construction, by matching the JVM default locale against the supported set.
 */
package com.solritia.derbypro.core;

import com.solritia.commons.log.Log;
import com.solritia.commons.property.DefaultableBooleanProperty;
import com.solritia.commons.property.DefaultableDoubleProperty;
import com.solritia.commons.property.DefaultableIntegerProperty;
import com.solritia.commons.property.DefaultableObjectProperty;
import com.solritia.commons.property.DefaultableStringProperty;
import com.solritia.commons.settings.Settings;
import com.solritia.derbypro.ui.gui.HeadsUpDisplay;

import java.util.Locale;

import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;

/**
 * Every option is an instance field, so each CoreSettings object carries its own independent
 * values. The getter, setter and property accessor for an option all act on one shared property
 * object, so a value written through any of them is seen by the others.
 */
public class CoreSettings extends Settings {

	// @formatter:off
	// General
	private final DefaultableBooleanProperty general_autosaveenabled = new DefaultableBooleanProperty(true);
	/**
	 * Stored as a double, so fractional intervals such as 0.5 can be held. The setter applies no
	 * bounds, so zero or negative values are stored as given.
	 */
	private final DefaultableDoubleProperty general_autosave_interval = new DefaultableDoubleProperty(1);
	/**
	 * The default file name is kept as a plain string. Nothing in this class checks for path
	 * separators or an extension when a new name is set.
	 */
	private final DefaultableStringProperty general_autosave_filename = new DefaultableStringProperty("autosave.derby");
	/**
	 * This initializer calls an instance method while the object is still being built. That works
	 * because getDefaultLocale reads only Locale.getDefault() and the SupportedLocale constants.
	 * If it were changed to read another field of this class, any field declared further down
	 * would not yet be initialized at this point.
	 */
	private final DefaultableObjectProperty<SupportedLocale> general_locale = new DefaultableObjectProperty<>(getDefaultLocale());
	/**
	 * The default display template "$d" is stored verbatim. This class never parses or expands it,
	 * so an invalid template is accepted by the setter without complaint.
	 */
	private final DefaultableStringProperty general_cardisplay = new DefaultableStringProperty("$d");
	
	// Appearance - DerbyDisplay
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_backgroundcolor = new DefaultableObjectProperty<>(Color.WHITE);
	/**
	 * Off by default. This option has a getter and a property accessor but no setter of its own,
	 * so it is changed by calling set on the object returned from its property accessor.
	 */
	private final DefaultableBooleanProperty appearance_derbydisplay_showlighttext = new DefaultableBooleanProperty(false);
	/**
	 * The stoplight border and the off-light colour both start as black, but they are separate
	 * properties, so changing one leaves the other unchanged.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_stoplightbordercolor = new DefaultableObjectProperty<>(Color.BLACK);

	/**
	 * Each light has two colours, one for the lamp and one for its text, and they start equal (red
	 * with red here). They are independent fields, so recolouring a lamp does not recolour its
	 * text unless both setters are called.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_redlightcolor = new DefaultableObjectProperty<>(Color.RED);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_redlighttextcolor = new DefaultableObjectProperty<>(Color.RED);
	/**
	 * The yellow pair follows the same pattern as the red pair: two separate properties that
	 * happen to share the same starting constant.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_yellowlightcolor = new DefaultableObjectProperty<>(Color.YELLOW);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_yellowlighttextcolor = new DefaultableObjectProperty<>(Color.YELLOW);
	/**
	 * The green pair, again two independent properties with matching defaults. JavaFX Color values
	 * are immutable, so sharing one constant between properties cannot let a change in one leak
	 * into the other.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_greenlightcolor = new DefaultableObjectProperty<>(Color.GREEN);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_greenlighttextcolor = new DefaultableObjectProperty<>(Color.GREEN);
	/**
	 * This is the colour used for a lamp that is not lit. It starts black, like the border colour.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_offlightcolor = new DefaultableObjectProperty<>(Color.BLACK);
	/**
	 * A small positive double by default. No unit is stated in this class, and the setter stores
	 * any double, including zero or negative values.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_lightfadetime = new DefaultableDoubleProperty(0.1);

	/**
	 * The lamp layout values are plain doubles with no constraints between them. For example, a
	 * spacing larger than the radius is accepted exactly as given.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_lightleftmargin = new DefaultableDoubleProperty(20);
	private final DefaultableDoubleProperty appearance_derbydisplay_lightspacing = new DefaultableDoubleProperty(20);
	/**
	 * The default radius is 100 and the default border width is 10. Together with the CENTERED
	 * stroke type below, these defaults fix how far a lamp outline reaches.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_lightradius = new DefaultableDoubleProperty(100);
	private final DefaultableDoubleProperty appearance_derbydisplay_lightborderwidth = new DefaultableDoubleProperty(10);
	/**
	 * With JavaFX StrokeType.CENTERED, a stroke straddles the outline it draws. A border width of
	 * 10 therefore extends 5 units inside and 5 units outside that outline. On a circle of radius
	 * 100, the outer edge of the border reaches 105 from the centre. Switching to OUTSIDE would
	 * put all 10 units beyond the outline.
	 */
	private final DefaultableObjectProperty<StrokeType> appearance_derbydisplay_lightbordertype = new DefaultableObjectProperty<>(StrokeType.CENTERED);
	/**
	 * Starts at 10. It is independent of the top and bottom margins, which have their own
	 * properties.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_lighthudmargin = new DefaultableDoubleProperty(10);
	
	/**
	 * The top margin and the title spacing both start at 10 but are stored separately.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_topmargin = new DefaultableDoubleProperty(10);
	/**
	 * Font.font(50) uses the JavaFX default font family at size 50. This makes the title larger
	 * than the size-40 fonts used for the status, light text, car, lane and timer labels.
	 */
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_titlefont = new DefaultableObjectProperty<>(Font.font(50));
	private final DefaultableDoubleProperty appearance_derbydisplay_topspacing = new DefaultableDoubleProperty(10);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_titlecolor = new DefaultableObjectProperty<>(Color.GREY);
	
	/**
	 * Each font option holds its own Font value from its own Font.font call. Replacing one font
	 * through its setter therefore does not affect the others, even though several share the same
	 * default size.
	 */
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_topstatusfont = new DefaultableObjectProperty<>(Font.font(40));
	/**
	 * The status spacing starts at 100, much larger than the other top-area spacings of 10 and 50.
	 * These values are independent, and the setter accepts any double.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_topstatusspacing = new DefaultableDoubleProperty(100);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_topstatuscolor = new DefaultableObjectProperty<>(Color.GREY);
	/**
	 * Starts at 50. It is exposed through its own property accessor like the other spacing values.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_tophudspacing = new DefaultableDoubleProperty(50);
	
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_lighttextfont = new DefaultableObjectProperty<>(Font.font(40));
	/**
	 * The doubled "light" in the name is kept as written, because the getter, setter and property
	 * accessor names are all derived from it.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_lightlighttextspacing = new DefaultableDoubleProperty(20);
	
	/**
	 * The car indicator colour starts black while the car time colour starts grey. Each is stored
	 * in its own property.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_carindicatorcolor = new DefaultableObjectProperty<>(Color.BLACK);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_cartimecolor = new DefaultableObjectProperty<>(Color.GREY);
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_carindicatorfont = new DefaultableObjectProperty<>(Font.font(40));
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_cartimefont = new DefaultableObjectProperty<>(Font.font(40));
	
	/**
	 * The lane indicator has only a colour and a font option, both set independently of the car
	 * indicator options.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_laneindicatorcolor = new DefaultableObjectProperty<>(Color.GREY);
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_laneindicatorfont = new DefaultableObjectProperty<>(Font.font(40));
	
	/**
	 * Starts at 20, independent of the top margin of 10.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_bottommargin = new DefaultableDoubleProperty(20);
	/**
	 * On by default. Unlike most booleans in this class, its getter uses a get prefix rather than
	 * is, so callers must use getAppearance_derbydisplay_showtimer.
	 */
	private final DefaultableBooleanProperty appearance_derbydisplay_showtimer = new DefaultableBooleanProperty(true);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_timercolor = new DefaultableObjectProperty<>(Color.GREY);
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_timerfont = new DefaultableObjectProperty<>(Font.font(40));
	
	/**
	 * The starting winner display mode is the CHECKERED_FLAG constant of
	 * HeadsUpDisplay.WinnerDisplayMethod. Because this field's type comes from the UI package,
	 * this settings class depends on that nested enum.
	 */
	private final DefaultableObjectProperty<HeadsUpDisplay.WinnerDisplayMethod> appearance_derbydisplay_winnerdisplaymethod = new DefaultableObjectProperty<>(HeadsUpDisplay.WinnerDisplayMethod.CHECKERED_FLAG);
	/**
	 * The gap values (200 and 20) and the flag width (75) are plain doubles. No relationship
	 * between them is enforced here.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_nodetopgap = new DefaultableDoubleProperty(200);
	private final DefaultableDoubleProperty appearance_derbydisplay_nodeflaggap = new DefaultableDoubleProperty(20);
	private final DefaultableDoubleProperty appearance_derbydisplay_flagwidth = new DefaultableDoubleProperty(75);
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_placeindicatorcolor = new DefaultableObjectProperty<>(Color.GREY);
	/**
	 * Unlike the other fonts, this one names a specific family at size 40.0. JavaFX Font.font
	 * picks a fallback font when the named family is not installed, so the stored Font may not use
	 * the requested family.
	 */
	private final DefaultableObjectProperty<Font> appearance_derbydisplay_placeindicatorfont = new DefaultableObjectProperty<>(Font.font("Arial Black", 40.0));
	
	/**
	 * The arrow options start as black colour, 45 for the head angle, 100 for head size and 20 for
	 * width. No unit or range is enforced by this class.
	 */
	private final DefaultableObjectProperty<Color> appearance_derbydisplay_arrowcolor = new DefaultableObjectProperty<>(Color.BLACK);
	private final DefaultableDoubleProperty appearance_derbydisplay_arrowheadangle = new DefaultableDoubleProperty(45);
	private final DefaultableDoubleProperty appearance_derbydisplay_arrowheadsize = new DefaultableDoubleProperty(100);
	private final DefaultableDoubleProperty appearance_derbydisplay_arrowwidth = new DefaultableDoubleProperty(20);
	
	/**
	 * A double starting at 1.5. Like the other timing values here, it is stored without a unit or
	 * bounds check.
	 */
	private final DefaultableDoubleProperty appearance_derbydisplay_transitiontime = new DefaultableDoubleProperty(1.5);

	// Race
	private final DefaultableDoubleProperty race_showfor = new DefaultableDoubleProperty(10);
	private final DefaultableDoubleProperty race_cartimeout = new DefaultableDoubleProperty(10);

	// Track
	private final DefaultableIntegerProperty track_lanecount = new DefaultableIntegerProperty(2);
	/**
	 * A boolean starting as false. This class gives no meaning to either value, and its getter
	 * uses a get prefix rather than is.
	 */
	private final DefaultableBooleanProperty track_orientation = new DefaultableBooleanProperty(false);

	// Finish Line
	private final DefaultableObjectProperty<FinishLine> finishline_finishline = new DefaultableObjectProperty<>(FinishLine.THE_JUDGE);
	/**
	 * The port is a free-form string, and the setter stores whatever it is given without checking
	 * its format.
	 */
	private final DefaultableStringProperty finishline_config_port = new DefaultableStringProperty("");
	
	// Hardware
	private final DefaultableObjectProperty<HardwareChoice> hardware_hardwarechoice = new DefaultableObjectProperty<>(HardwareChoice.NONE);
	private final DefaultableObjectProperty<HardwarePin> hardware_hardwarepin = new DefaultableObjectProperty<>(HardwarePin.DTR);

	// Advanced
	private final DefaultableBooleanProperty advanced_portdiscoveryenabled = new DefaultableBooleanProperty(true);
	// @formatter:on
	
	public CoreSettings(){
		// Java runs all field initializers, including the locale lookup, after the superclass
		// constructor and before this body. By the time initialize() is called, every option field
		// already exists and holds its starting value.
		initialize();
	}

	/**
	 * Scans SupportedLocale in declaration order and returns the first constant whose locale
	 * equals the JVM default. Locale.equals compares language, country, variant, script and
	 * extensions, so there is no partial match: a default of fr_CA only matches a constant whose
	 * locale is exactly fr_CA, not one for plain fr. If nothing matches, it logs the unsupported
	 * locale and falls back to ENGLISH_UNITED_STATES. The result is computed once, so a later
	 * change to the JVM default does not update this setting.
	 */
	private SupportedLocale getDefaultLocale() {
		Locale def = Locale.getDefault();
		for (SupportedLocale supportedLocale : SupportedLocale.values()) {
			if (supportedLocale.getLocale().equals(def)) {
				return supportedLocale;
			}
		}
		// Locale.toString puts language and country together, so an unmatched default of fr_CA
		// produces the message "Locale fr_CA is not supported, using en_US".
		Log.bad("Locale " + def + " is not supported, using en_US");
		return SupportedLocale.ENGLISH_UNITED_STATES;
	}

	// @formatter:off
	public String getGeneral_cardisplay() {return general_cardisplay.get();}
	public void setGeneral_cardisplay(String general_cardisplay) {this.general_cardisplay.set(general_cardisplay);}
	/**
	 * Returns the field itself rather than a copy, so a caller that binds to or listens on it
	 * follows later calls to the setter.
	 */
	public DefaultableStringProperty general_cardisplayProperty() {return general_cardisplay;}
	
	public Color getAppearance_derbydisplay_timercolor() {return appearance_derbydisplay_timercolor.get();}
	public void setAppearance_derbydisplay_timercolor(Color appearance_derbydisplay_timercolor) {this.appearance_derbydisplay_timercolor.set(appearance_derbydisplay_timercolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_timercolorProperty() {return appearance_derbydisplay_timercolor;}
	
	public Font getAppearance_derbydisplay_timerfont() {return appearance_derbydisplay_timerfont.get();}
	public void setAppearance_derbydisplay_timerfont(Font appearance_derbydisplay_timerfont) {this.appearance_derbydisplay_timerfont.set(appearance_derbydisplay_timerfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_timerfontProperty() {return appearance_derbydisplay_timerfont;}
	
	public double getAppearance_derbydisplay_bottommargin() {return appearance_derbydisplay_bottommargin.get();}
	public void setAppearance_derbydisplay_bottommargin(double appearance_derbydisplay_bottommargin) {this.appearance_derbydisplay_bottommargin.set(appearance_derbydisplay_bottommargin);}
	public DefaultableDoubleProperty appearance_derbydisplay_bottommarginProperty() {return appearance_derbydisplay_bottommargin;}
	
	public double getAppearance_derbydisplay_topmargin() {return appearance_derbydisplay_topmargin.get();}
	/**
	 * The top margin's property accessor is declared further down, after the light-to-display
	 * margin accessors. Their order in the class has no effect on behaviour.
	 */
	public void setAppearance_derbydisplay_topmargin(double appearance_derbydisplay_topmargin) {this.appearance_derbydisplay_topmargin.set(appearance_derbydisplay_topmargin);}

	public double getAppearance_derbydisplay_lighthudmargin() {return appearance_derbydisplay_lighthudmargin.get();}
	public void setAppearance_derbydisplay_lighthudmargin(double appearance_derbydisplay_lighthudmargin) {this.appearance_derbydisplay_lighthudmargin.set(appearance_derbydisplay_lighthudmargin);}
	public DefaultableDoubleProperty appearance_derbydisplay_lighthudmarginProperty() {return appearance_derbydisplay_lighthudmargin;}
	public DefaultableDoubleProperty appearance_derbydisplay_topmarginProperty() {return appearance_derbydisplay_topmargin;}
	
	public double getAppearance_derbydisplay_arrowheadangle() {return appearance_derbydisplay_arrowheadangle.get();}
	public void setAppearance_derbydisplay_arrowheadangle(double appearance_derbydisplay_arrowheadangle) {this.appearance_derbydisplay_arrowheadangle.set(appearance_derbydisplay_arrowheadangle);}
	public DefaultableDoubleProperty appearance_derbydisplay_arrowheadangleProperty() {return appearance_derbydisplay_arrowheadangle;}

	/**
	 * Boolean getters here mix is and get prefixes, so the exact method name must be checked for
	 * each option.
	 */
	public boolean isGeneral_autosaveenabled() {return general_autosaveenabled.get();}
	public void setGeneral_autosaveenabled(boolean general_autosaveenabled) {this.general_autosaveenabled.set(general_autosaveenabled);}
	
	public Color getAppearance_derbydisplay_arrowcolor() {return appearance_derbydisplay_arrowcolor.get();}
	public void setAppearance_derbydisplay_arrowcolor(Color appearance_derbydisplay_arrowcolor) {this.appearance_derbydisplay_arrowcolor.set(appearance_derbydisplay_arrowcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_arrowcolorProperty() {return appearance_derbydisplay_arrowcolor;}
	/**
	 * Returns the autosave switch property, declared after the arrow colour accessors but part of
	 * the same general group.
	 */
	public DefaultableBooleanProperty general_autosaveenabledProperty() {return general_autosaveenabled;}

	/**
	 * Returns the unwrapped double interval; its property accessor follows after the arrow width
	 * accessors.
	 */
	public double getGeneral_autosave_interval() {return general_autosave_interval.get();}
	public void setGeneral_autosave_interval(double general_autosave_interval) {this.general_autosave_interval.set(general_autosave_interval);}
	
	public double getAppearance_derbydisplay_arrowwidth() {return appearance_derbydisplay_arrowwidth.get();}
	public void setAppearance_derbydisplay_arrowwidth(double appearance_derbydisplay_arrowwidth) {this.appearance_derbydisplay_arrowwidth.set(appearance_derbydisplay_arrowwidth);}
	public DefaultableDoubleProperty appearance_derbydisplay_arrowwidthProperty() {return appearance_derbydisplay_arrowwidth;}
	
	public DefaultableDoubleProperty general_autosave_intervalProperty() {return general_autosave_interval;}

	/**
	 * Returns the stored file name exactly as set, with no normalisation.
	 */
	public String getGeneral_autosave_filename() {return general_autosave_filename.get();}
	public void setGeneral_autosave_filename(String general_autosave_filename) {this.general_autosave_filename.set(general_autosave_filename);}
	
	public double getAppearance_derbydisplay_arrowheadsize() {return appearance_derbydisplay_arrowheadsize.get();}
	public void setAppearance_derbydisplay_arrowheadsize(double appearance_derbydisplay_arrowheadsize) {this.appearance_derbydisplay_arrowheadsize.set(appearance_derbydisplay_arrowheadsize);}
	public DefaultableDoubleProperty appearance_derbydisplay_arrowheadsizeProperty() {return appearance_derbydisplay_arrowheadsize;}
	public DefaultableStringProperty general_autosave_filenameProperty() {return general_autosave_filename;}

	/**
	 * The locale can be replaced at any time through the setter. Only the starting value comes
	 * from the JVM default.
	 */
	public SupportedLocale getGeneral_locale() {return general_locale.get();}
	/**
	 * No null check is made here, so a null locale reaches the property as given.
	 */
	public void setGeneral_locale(SupportedLocale general_locale) {this.general_locale.set(general_locale);}
	public DefaultableObjectProperty<SupportedLocale> general_localeProperty() {return general_locale;}

	/**
	 * The colour setters pass their argument straight through, so null or any Color value is
	 * stored without validation in this class.
	 */
	public Color getAppearance_derbydisplay_backgroundcolor() {return appearance_derbydisplay_backgroundcolor.get();}
	public void setAppearance_derbydisplay_backgroundcolor(Color appearance_derbydisplay_backgroundcolor) {this.appearance_derbydisplay_backgroundcolor.set(appearance_derbydisplay_backgroundcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_backgroundcolorProperty() {return appearance_derbydisplay_backgroundcolor;}
	
	public Color getAppearance_derbydisplay_stoplightbordercolor() {return appearance_derbydisplay_stoplightbordercolor.get();}
	public void setAppearance_derbydisplay_stoplightbordercolor(Color appearance_derbydisplay_stoplightbordercolor) {this.appearance_derbydisplay_stoplightbordercolor.set(appearance_derbydisplay_stoplightbordercolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_stoplightbordercolorProperty() {return appearance_derbydisplay_stoplightbordercolor;}
	
	public Color getAppearance_derbydisplay_redlightcolor() {return appearance_derbydisplay_redlightcolor.get();}
	public void setAppearance_derbydisplay_redlightcolor(Color appearance_derbydisplay_redlightcolor) {this.appearance_derbydisplay_redlightcolor.set(appearance_derbydisplay_redlightcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_redlightcolorProperty() {return appearance_derbydisplay_redlightcolor;}
	
	public Color getAppearance_derbydisplay_redlighttextcolor() {return appearance_derbydisplay_redlighttextcolor.get();}
	public void setAppearance_derbydisplay_redlighttextcolor(Color appearance_derbydisplay_redlighttextcolor) {this.appearance_derbydisplay_redlighttextcolor.set(appearance_derbydisplay_redlighttextcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_redlighttextcolorProperty() {return appearance_derbydisplay_redlighttextcolor;}
	
	public Color getAppearance_derbydisplay_yellowlightcolor() {return appearance_derbydisplay_yellowlightcolor.get();}
	public void setAppearance_derbydisplay_yellowlightcolor(Color appearance_derbydisplay_yellowlightcolor) {this.appearance_derbydisplay_yellowlightcolor.set(appearance_derbydisplay_yellowlightcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_yellowlightcolorProperty() {return appearance_derbydisplay_yellowlightcolor;}
	
	public Color getAppearance_derbydisplay_yellowlighttextcolor() {return appearance_derbydisplay_yellowlighttextcolor.get();}
	public void setAppearance_derbydisplay_yellowlighttextcolor(Color appearance_derbydisplay_yellowlighttextcolor) {this.appearance_derbydisplay_yellowlighttextcolor.set(appearance_derbydisplay_yellowlighttextcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_yellowlighttextcolorProperty() {return appearance_derbydisplay_yellowlighttextcolor;}
	
	public Color getAppearance_derbydisplay_greenlightcolor() {return appearance_derbydisplay_greenlightcolor.get();}
	public void setAppearance_derbydisplay_greenlightcolor(Color appearance_derbydisplay_greenlightcolor) {this.appearance_derbydisplay_greenlightcolor.set(appearance_derbydisplay_greenlightcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_greenlightcolorProperty() {return appearance_derbydisplay_greenlightcolor;}
	
	public Color getAppearance_derbydisplay_greenlighttextcolor() {return appearance_derbydisplay_greenlighttextcolor.get();}
	public void setAppearance_derbydisplay_greenlighttextcolor(Color appearance_derbydisplay_greenlighttextcolor) {this.appearance_derbydisplay_greenlighttextcolor.set(appearance_derbydisplay_greenlighttextcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_greenlighttextcolorProperty() {return appearance_derbydisplay_greenlighttextcolor;}
	
	public Color getAppearance_derbydisplay_offlightcolor() {return appearance_derbydisplay_offlightcolor.get();}
	public void setAppearance_derbydisplay_offlightcolor(Color appearance_derbydisplay_offlightcolor) {this.appearance_derbydisplay_offlightcolor.set(appearance_derbydisplay_offlightcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_offlightcolorProperty() {return appearance_derbydisplay_offlightcolor;}

	public double getAppearance_derbydisplay_lightleftmargin() {return appearance_derbydisplay_lightleftmargin.get();}
	public void setAppearance_derbydisplay_lightleftmargin(double appearance_derbydisplay_lightleftmargin) {this.appearance_derbydisplay_lightleftmargin.set(appearance_derbydisplay_lightleftmargin);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightleftmarginProperty() {return appearance_derbydisplay_lightleftmargin;}

	public double getAppearance_derbydisplay_lightspacing() {return appearance_derbydisplay_lightspacing.get();}
	public void setAppearance_derbydisplay_lightspacing(double appearance_derbydisplay_lightspacing) {this.appearance_derbydisplay_lightspacing.set(appearance_derbydisplay_lightspacing);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightspacingProperty() {return appearance_derbydisplay_lightspacing;}

	/**
	 * The radius and border width are stored separately. Their combined outer extent under the
	 * CENTERED stroke type is radius plus half the width, for example 100 + 5 = 105 with the
	 * defaults.
	 */
	public double getAppearance_derbydisplay_lightradius() {return appearance_derbydisplay_lightradius.get();}
	public void setAppearance_derbydisplay_lightradius(double appearance_derbydisplay_lightradius) {this.appearance_derbydisplay_lightradius.set(appearance_derbydisplay_lightradius);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightradiusProperty() {return appearance_derbydisplay_lightradius;}

	public double getAppearance_derbydisplay_lightborderwidth() {return appearance_derbydisplay_lightborderwidth.get();}
	public void setAppearance_derbydisplay_lightborderwidth(double appearance_derbydisplay_lightborderwidth) {this.appearance_derbydisplay_lightborderwidth.set(appearance_derbydisplay_lightborderwidth);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightborderwidthProperty() {return appearance_derbydisplay_lightborderwidth;}
	
	/**
	 * Returns the current stroke type. Changing it to INSIDE or OUTSIDE alters how the border
	 * width adds to the lamp size.
	 */
	public StrokeType getAppearance_derbydisplay_lightbordertype() {return appearance_derbydisplay_lightbordertype.get();}
	public void setAppearance_derbydisplay_lightbordertype(StrokeType appearance_derbydisplay_lightbordertype) {this.appearance_derbydisplay_lightbordertype.set(appearance_derbydisplay_lightbordertype);}
	public DefaultableObjectProperty<StrokeType> appearance_derbydisplay_lightbordertypeProperty() {return appearance_derbydisplay_lightbordertype;}
	
	public Font getAppearance_derbydisplay_topstatusfont() {return appearance_derbydisplay_topstatusfont.get();}
	public void setAppearance_derbydisplay_topstatusfont(Font appearance_derbydisplay_topstatusfont) {this.appearance_derbydisplay_topstatusfont.set(appearance_derbydisplay_topstatusfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_topstatusfontProperty() {return appearance_derbydisplay_topstatusfont;}
	
	public double getAppearance_derbydisplay_topstatusspacing() {return appearance_derbydisplay_topstatusspacing.get();}
	public void setAppearance_derbydisplay_topstatusspacing(double appearance_derbydisplay_topstatusspacing) {this.appearance_derbydisplay_topstatusspacing.set(appearance_derbydisplay_topstatusspacing);}
	public DefaultableDoubleProperty appearance_derbydisplay_topstatusspacingProperty() {return appearance_derbydisplay_topstatusspacing;}
	
	public Color getAppearance_derbydisplay_topstatuscolor() {return appearance_derbydisplay_topstatuscolor.get();}
	public void setAppearance_derbydisplay_topstatuscolor(Color appearance_derbydisplay_topstatuscolor) {this.appearance_derbydisplay_topstatuscolor.set(appearance_derbydisplay_topstatuscolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_topstatuscolorProperty() {return appearance_derbydisplay_topstatuscolor;}

	public Font getAppearance_derbydisplay_lighttextfont() {return appearance_derbydisplay_lighttextfont.get();}
	public void setAppearance_derbydisplay_lighttextfont(Font appearance_derbydisplay_lighttextfont) {this.appearance_derbydisplay_lighttextfont.set(appearance_derbydisplay_lighttextfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_lighttextfontProperty() {return appearance_derbydisplay_lighttextfont;}

	/**
	 * These accessor names repeat the doubled "light" from the field name, so callers must use
	 * them exactly as spelled.
	 */
	public double getAppearance_derbydisplay_lightlighttextspacing() {return appearance_derbydisplay_lightlighttextspacing.get();}
	public void setAppearance_derbydisplay_lightlighttextspacing(double appearance_derbydisplay_lightlighttextspacing) {this.appearance_derbydisplay_lightlighttextspacing.set(appearance_derbydisplay_lightlighttextspacing);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightlighttextspacingProperty() {return appearance_derbydisplay_lightlighttextspacing;}
	
	public double getAppearance_derbydisplay_transitiontime() {return appearance_derbydisplay_transitiontime.get();}
	public void setAppearance_derbydisplay_transitiontime(double appearance_derbydisplay_transitiontime) {this.appearance_derbydisplay_transitiontime.set(appearance_derbydisplay_transitiontime);}
	public DefaultableDoubleProperty appearance_derbydisplay_transitiontimeProperty() {return appearance_derbydisplay_transitiontime;}

	public Color getAppearance_derbydisplay_carindicatorcolor() {return appearance_derbydisplay_carindicatorcolor.get();}
	/**
	 * These setters use short parameter names and call set on the field directly. The effect is
	 * the same as the this-qualified form used elsewhere.
	 */
	public void setAppearance_derbydisplay_carindicatorcolor(Color carindicatorcolor) {appearance_derbydisplay_carindicatorcolor.set(carindicatorcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_carindicatorcolorProperty() {return appearance_derbydisplay_carindicatorcolor;}
	
	public Color getAppearance_derbydisplay_cartimecolor() {return appearance_derbydisplay_cartimecolor.get();}
	public void setAppearance_derbydisplay_cartimecolor(Color cartimecolor) {appearance_derbydisplay_cartimecolor.set(cartimecolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_cartimecolorProperty() {return appearance_derbydisplay_cartimecolor;}

	public Font getAppearance_derbydisplay_carindicatorfont() {return appearance_derbydisplay_carindicatorfont.get();}
	public void setAppearance_derbydisplay_carindicatorfont(Font carindicatorfont) {appearance_derbydisplay_carindicatorfont.set(carindicatorfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_carindicatorfontProperty() {return appearance_derbydisplay_carindicatorfont;}

	public Font getAppearance_derbydisplay_cartimefont() {return appearance_derbydisplay_cartimefont.get();}
	public void setAppearance_derbydisplay_cartimefont(Font cartimefont) {appearance_derbydisplay_cartimefont.set(cartimefont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_cartimefontProperty() {return appearance_derbydisplay_cartimefont;}
	
	public Color getAppearance_derbydisplay_laneindicatorcolor() {return appearance_derbydisplay_laneindicatorcolor.get();}
	public void setAppearance_derbydisplay_laneindicatorcolor(Color laneindicatorcolor) {appearance_derbydisplay_laneindicatorcolor.set(laneindicatorcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_laneindicatorcolorProperty() {return appearance_derbydisplay_laneindicatorcolor;}
	
	public Font getAppearance_derbydisplay_laneindicatorfont() {return appearance_derbydisplay_laneindicatorfont.get();}
	public void setAppearance_derbydisplay_laneindicatorfont(Font laneindicatorfont) {appearance_derbydisplay_laneindicatorfont.set(laneindicatorfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_laneindicatorfontProperty() {return appearance_derbydisplay_laneindicatorfont;}
	
	public Font getAppearance_derbydisplay_titlefont() {return appearance_derbydisplay_titlefont.get();}
	public void setAppearance_derbydisplay_titlefont(Font titlefont) {appearance_derbydisplay_titlefont.set(titlefont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_titlefontProperty() {return appearance_derbydisplay_titlefont;}

	public double getAppearance_derbydisplay_topspacing() {return appearance_derbydisplay_topspacing.get();}
	public void setAppearance_derbydisplay_topspacing(double topspacing) {appearance_derbydisplay_topspacing.set(topspacing);}
	public DefaultableDoubleProperty appearance_derbydisplay_topspacingProperty() {return appearance_derbydisplay_topspacing;}

	public Color getAppearance_derbydisplay_titlecolor() {return appearance_derbydisplay_titlecolor.get();}
	public void setAppearance_derbydisplay_titlecolor(Color titlecolor) {appearance_derbydisplay_titlecolor.set(titlecolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_titlecolorProperty() {return appearance_derbydisplay_titlecolor;}

	/**
	 * Read-only at the method level: there is a getter and a property accessor but no setter for
	 * this option.
	 */
	public boolean isAppearance_derbydisplay_showlighttext() {return appearance_derbydisplay_showlighttext.get();}
	/**
	 * Callers that need to change this option do so through the object returned here.
	 */
	public DefaultableBooleanProperty appearance_derbydisplay_showlighttextProperty() {return appearance_derbydisplay_showlighttext;}

	/**
	 * The getter and setter below go through this method instead of touching the field. They all
	 * end up on the same property object.
	 */
	public DefaultableBooleanProperty advanced_portdiscoveryenabledProperty() {return advanced_portdiscoveryenabled;}
	/**
	 * Returns the current port discovery flag, which starts as true.
	 */
	public boolean isAdvanced_portdiscoveryenabled() {return advanced_portdiscoveryenabledProperty().get();}
	public void setAdvanced_portdiscoveryenabled(boolean portdiscoveryenabled) {advanced_portdiscoveryenabledProperty().set(portdiscoveryenabled);}
	
	public double getAppearance_derbydisplay_tophudspacing() {return appearance_derbydisplay_tophudspacing.get();}
	public void setAppearance_derbydisplay_tophudspacing(double appearance_derbydisplay_tophudspacing) {this.appearance_derbydisplay_tophudspacing.set(appearance_derbydisplay_tophudspacing);}
	public DefaultableDoubleProperty appearance_derbydisplay_tophudspacingProperty() {return appearance_derbydisplay_tophudspacing;}
	
	public double getAppearance_derbydisplay_lightfadetime() {return appearance_derbydisplay_lightfadetime.get();}
	public void setAppearance_derbydisplay_lightfadetime(double appearance_derbydisplay_lightfadetime) {this.appearance_derbydisplay_lightfadetime.set(appearance_derbydisplay_lightfadetime);}
	public DefaultableDoubleProperty appearance_derbydisplay_lightfadetimeProperty() {return appearance_derbydisplay_lightfadetime;}

	/**
	 * Returns the current winner display mode; the default is CHECKERED_FLAG.
	 */
	public HeadsUpDisplay.WinnerDisplayMethod getAppearance_derbydisplay_winnerdisplaymethod() {return appearance_derbydisplay_winnerdisplaymethod.get();}
	public void setAppearance_derbydisplay_winnerdisplaymethod(HeadsUpDisplay.WinnerDisplayMethod appearance_derbydisplay_winnerdisplaymethod) {this.appearance_derbydisplay_winnerdisplaymethod.set(appearance_derbydisplay_winnerdisplaymethod);}
	public DefaultableObjectProperty<HeadsUpDisplay.WinnerDisplayMethod> appearance_derbydisplay_winnerdisplaymethodProperty() {return appearance_derbydisplay_winnerdisplaymethod;}
	
	public double getAppearance_derbydisplay_nodetopgap() {return appearance_derbydisplay_nodetopgap.get();}
	public void setAppearance_derbydisplay_nodetopgap(double appearance_derbydisplay_nodetopgap) {this.appearance_derbydisplay_nodetopgap.set(appearance_derbydisplay_nodetopgap);}
	public DefaultableDoubleProperty appearance_derbydisplay_nodetopgapProperty() {return appearance_derbydisplay_nodetopgap;}
	
	public double getAppearance_derbydisplay_nodeflaggap() {return appearance_derbydisplay_nodeflaggap.get();}
	public void setAppearance_derbydisplay_nodeflaggap(double appearance_derbydisplay_nodeflaggap) {this.appearance_derbydisplay_nodeflaggap.set(appearance_derbydisplay_nodeflaggap);}
	public DefaultableDoubleProperty appearance_derbydisplay_nodeflaggapProperty() {return appearance_derbydisplay_nodeflaggap;}
	
	public double getAppearance_derbydisplay_flagwidth() {return appearance_derbydisplay_flagwidth.get();}
	public void setAppearance_derbydisplay_flagwidth(double appearance_derbydisplay_flagwidth) {this.appearance_derbydisplay_flagwidth.set(appearance_derbydisplay_flagwidth);}
	public DefaultableDoubleProperty appearance_derbydisplay_flagwidthProperty() {return appearance_derbydisplay_flagwidth;}

	public Color getAppearance_derbydisplay_placeindicatorcolor() {return appearance_derbydisplay_placeindicatorcolor.get();}
	public void setAppearance_derbydisplay_placeindicatorcolor(Color appearance_derbydisplay_placeindicatorcolor) {this.appearance_derbydisplay_placeindicatorcolor.set(appearance_derbydisplay_placeindicatorcolor);}
	public DefaultableObjectProperty<Color> appearance_derbydisplay_placeindicatorcolorProperty() {return appearance_derbydisplay_placeindicatorcolor;}
	
	public Font getAppearance_derbydisplay_placeindicatorfont() {return appearance_derbydisplay_placeindicatorfont.get();}
	public void setAppearance_derbydisplay_placeindicatorfont(Font appearance_derbydisplay_placeindicatorfont) {this.appearance_derbydisplay_placeindicatorfont.set(appearance_derbydisplay_placeindicatorfont);}
	public DefaultableObjectProperty<Font> appearance_derbydisplay_placeindicatorfontProperty() {return appearance_derbydisplay_placeindicatorfont;}
	
	/**
	 * Note the get prefix on this boolean getter, which differs from the is prefix used for
	 * showlighttext and port discovery.
	 */
	public boolean getAppearance_derbydisplay_showtimer() {return appearance_derbydisplay_showtimer.get();}
	public void setAppearance_derbydisplay_showtimer(boolean appearance_derbydisplay_showtimer) {this.appearance_derbydisplay_showtimer.set(appearance_derbydisplay_showtimer);}
	public DefaultableBooleanProperty appearance_derbydisplay_showtimerProperty() {return appearance_derbydisplay_showtimer;}

	/**
	 * Returns the car timeout, which starts at 10 and is independent of race_showfor.
	 */
	public double getRace_cartimeout() {return race_cartimeout.get();}
	public void setRace_cartimeout(double race_cartimeout) {this.race_cartimeout.set(race_cartimeout);}
	public DefaultableDoubleProperty race_cartimeoutProperty() {return race_cartimeout;}
	
	/**
	 * Returns the raw lane count with no clamping, so a stored zero or negative value comes back
	 * unchanged.
	 */
	public int getTrack_lanecount() {return track_lanecount.get();}
	public void setTrack_lanecount(int track_lanecount) {this.track_lanecount.set(track_lanecount);}
	public DefaultableIntegerProperty track_lanecountProperty() {return track_lanecount;}

	/**
	 * Returns the orientation flag, which starts as false.
	 */
	public boolean getTrack_orientation() {return track_orientation.get();}
	public void setTrack_orientation(boolean track_orientation) {this.track_orientation.set(track_orientation);}
	public DefaultableBooleanProperty track_orientationProperty() {return track_orientation;}

	/**
	 * Returns the current finish line choice, which starts as THE_JUDGE.
	 */
	public FinishLine getFinishline_finishline() {return finishline_finishline.get();}
	public void setFinishline_finishline(FinishLine finishline_finishline) {this.finishline_finishline.set(finishline_finishline);}
	public DefaultableObjectProperty<FinishLine> finishline_finishlineProperty() {return finishline_finishline;}

	/**
	 * Returns the port string exactly as last stored.
	 */
	public String getFinishline_config_port() {return finishline_config_port.get();}
	public void setFinishline_config_port(String finishline_config_port) {this.finishline_config_port.set(finishline_config_port);}
	public DefaultableStringProperty finishline_config_portProperty() {return finishline_config_port;}

	/**
	 * Returns how long the race result is shown, starting at 10 and held as a double.
	 */
	public double getRace_showfor() {return race_showfor.get();}
	public void setRace_showfor(double race_showfor) {this.race_showfor.set(race_showfor);}
	public DefaultableDoubleProperty race_showforProperty() {return race_showfor;}
	
	/**
	 * Hardware choice and pin are read and written separately. Setting one does not reset or check
	 * the other.
	 */
	public HardwareChoice getHardware_hardwarechoice() {return hardware_hardwarechoice.get();}
	public void setHardware_hardwarechoice(HardwareChoice hardware_hardwarechoice) {this.hardware_hardwarechoice.set(hardware_hardwarechoice);}
	public DefaultableObjectProperty<HardwareChoice> hardware_hardwarechoiceProperty() {return hardware_hardwarechoice;}
	
	/**
	 * Returns the stored pin enum, which starts as DTR.
	 */
	public HardwarePin getHardware_hardwarepin() {return hardware_hardwarepin.get();}
	public void setHardware_hardwarepin(HardwarePin hardware_hardwarepin) {this.hardware_hardwarepin.set(hardware_hardwarepin);}
	public DefaultableObjectProperty<HardwarePin> hardware_hardwarepinProperty() {return hardware_hardwarepin;}
	// @formatter:on
}
