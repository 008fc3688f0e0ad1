package flipboard.activities

/** A screen of the app that shows sections and items; the views on it reach it through their context. */
open class FlipboardActivity : BaseActivity()
