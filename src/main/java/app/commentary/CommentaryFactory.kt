package app.commentary

import flipboard.service.FlapClient as FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import utils.ErrorReporter as CrashLogger

/**
 * Each call builds a new instance and nothing is cached, so a loader shares a repository only when
 * the caller passes the same ActivityRepository in.
 */
object CommentaryFactory {
  fun createActivityRepository(
    flapService: FlapService,
    flipboardManager: FlipboardManager
  ): ActivityRepository {
    return ActivityRepository(flapService, flipboardManager)
  }

  fun createCommentaryLoader(
    flapService: FlapService,
    activityRepository: ActivityRepository,
    getMutedAuthorsFunction: () -> List<String>,
    getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent,
    crashLogger: CrashLogger
  ): CommentaryLoader {
    return CommentaryLoader(
      flapService,
      activityRepository,
      getMutedAuthorsFunction,
      getCommonItemUsageEvent,
      crashLogger
    )
  }
}
