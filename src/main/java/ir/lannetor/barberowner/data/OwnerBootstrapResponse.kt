/*
 * Bundles owner, shop, timezone, permissions, modules, today's data and assistant availability;
 * all fields have defaults, so it builds with no arguments.
 */
package ir.lannetor.barberowner.data

data class OwnerBootstrapResponse(val owner: OwnerUser = OwnerUser(), val shop: BootstrapShop = BootstrapShop(), val timezone: String = "", val permissions: BootstrapPermissions = BootstrapPermissions(), val enabledModules: List<String> = emptyList(), val today: BootstrapToday = BootstrapToday(), val assistant: AssistantAvailability = AssistantAvailability())
