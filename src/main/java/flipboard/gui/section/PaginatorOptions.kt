/*
 * Defines one top-level logger created with FLLog under the tag "paginator".
 */
package flipboard.gui.section

import flipboard.util.FLLog

val paginatorOption: FLLog = FLLog.create("paginator")
