/*
 * Declares the bottom tabs and the links on the More page, each tied to an optional module name.
 * The isAvailable checks filter both against the set of enabled modules.
 */
package ir.lannetor.barberowner.ui

/** Bottom tabs; home and more have no module and always show. */
internal val ownerTabs = listOf(
    Tab("home", "خانه"),
    Tab("queue", "صف", "queue"),
    Tab("appointments", "نوبت‌ها", "appointments"),
    Tab("checkout", "پرداخت", "checkout"),
    Tab("more", "بیشتر"),
)

/** The routes that More lists, each shown only while its module is enabled. */
internal val secondaryModuleLinks = listOf(
    ModuleLink("booking", "رزرو مستقیم", "booking"),
    ModuleLink("walk_in", "دریافت حضوری", "walk_in"),
    ModuleLink("customers", "مشتریان", "customers"),
    ModuleLink("expenses", "هزینه‌ها", "expenses"),
    ModuleLink("reports", "گزارش‌ها", "reports"),
    ModuleLink("assistant", "دستیار", "assistant"),
)

/**
 * A null module is always available. Otherwise the module must be in the set, so "reports" shows
 * only when enabledModules contains "reports".
 */
internal fun ModuleLink.isAvailable(enabledModules: Set<String>): Boolean = module == null || module in enabledModules

internal fun Tab.isAvailable(enabledModules: Set<String>): Boolean = module == null || module in enabledModules
