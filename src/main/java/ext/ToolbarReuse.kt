package ext

/** Where a page takes a toolbar to reuse: the adapter's pool of toolbars. */
typealias ToolbarReuse = ui.ToolbarPool
