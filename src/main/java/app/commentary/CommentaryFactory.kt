/*
 * Builds the commentary ActivityRepository and CommentaryLoader from caller-supplied clients,
 * handing each constructor its arguments unchanged and in the order received.
 */
package app.commentary

import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import utils.ErrorReporter

object CommentaryFactory {
  fun createActivityRepository(
    flapClient: FlapClient,
    flipboardManager: FlipboardManager
  ): ActivityRepository {
    return ActivityRepository(flapClient, flipboardManager)
  }

  /**
   * Muted authors and usage-event creation are supplied as functions rather than as fixed values.
   */
  fun createCommentaryLoader(
    flapClient: FlapClient,
    activityRepository: ActivityRepository,
    getMutedAuthorsFunction: () -> List<String>,
    getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent,
    errorReporter: ErrorReporter
  ): CommentaryLoader {
    return CommentaryLoader(
      flapClient,
      activityRepository,
      getMutedAuthorsFunction,
      getCommonItemUsageEvent,
      errorReporter
    )
  }
}
