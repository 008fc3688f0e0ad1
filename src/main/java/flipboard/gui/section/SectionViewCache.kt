/*
 * Holds one shared FLLog logger created with the section_view_fragment tag.
 */
package flipboard.gui.section

import flipboard.util.FLLog

val sectionViewFragment = FLLog.create("section_view_fragment")
