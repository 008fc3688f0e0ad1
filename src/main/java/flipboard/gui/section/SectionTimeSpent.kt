/*
 * Pairs a section id with the time spent in it.
 */
package flipboard.gui.section

class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
