/*
 * A single shared, mutable holder for the app id, the status values, and the disabled plugin and
 * window lists. The tests expect the startup policy to fill these in.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WidgetDataGlobals {

	public static final WidgetDataGlobals instance = new WidgetDataGlobals();

	public String m_appId;
	public int m_spaceStatus, m_widgetAdStatus;
	public String[] disablePlugins, disableRootWindows, disableSonWindows;
}
