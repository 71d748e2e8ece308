/*
 * Builds the app's top level. It chooses between the sign-in form and the owner shell from the
 * repository's session flow, with an offline banner above either one. The shell loads the
 * bootstrap once, then builds the bottom bar and the navigation graph from the bootstrap's enabled
 * modules; until that arrives, only the status area is shown. Every screen reads the same
 * OwnerUiState through one State handle and sends its actions to one OwnerViewModel. So loading,
 * errors and write feedback appear in the shared StatusArea, whichever screen caused them.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.createGraph
import ir.lannetor.barberowner.data.ApiException
import ir.lannetor.barberowner.data.BarberRepository
import ir.lannetor.barberowner.ui.theme.BarberSemanticColors
import ir.lannetor.barberowner.ui.theme.BarberSpacing
import kotlinx.coroutines.launch

/**
 * Sign-in while the repository holds no session, the owner's screens once it does. A session that
 * ends (sign-out or a failed refresh) returns here to sign-in.
 */
@Composable
fun BarberOwnerApp(repository: BarberRepository, viewModel: OwnerViewModel) {
    // Each change in the repository's session flow recomposes here and can swap the whole screen.
    val session by repository.session.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        // The check sits above both branches, so the banner also shows on the sign-in form.
        if (!rememberNetworkAvailable()) OfflineBanner()
        if (session == null) {
            // Only the failure is passed back. Success is not handled here: the form goes away
            // only when the session flow becomes non-null.
            SignInScreen(onSignIn = { email, password -> repository.login(email, password).exceptionOrNull() })
        } else {
            // The scope belongs to BarberOwnerApp, not the shell, so the logout call is not
            // cancelled when the shell leaves composition as the session clears.
            OwnerShell(viewModel, onSignOut = { scope.launch { repository.logout() } })
        }
    }
}

/**
 * onSignIn answers the failure, or null once signed in. The server's message is shown as it is;
 * anything that is not the server's answer means it could not be reached.
 */
@Composable
private fun SignInScreen(onSignIn: suspend (String, String) -> Throwable?) {
    // The form state uses remember, not rememberSaveable, so it lasts only as long as this
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(BarberSpacing.Xl),
        verticalArrangement = Arrangement.spacedBy(BarberSpacing.Md),
    ) {
        Text("ورود مدیر آرایشگاه", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text("ایمیل") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().testTag("email"),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("رمز عبور") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("password"),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // The email is trimmed, while the password is sent exactly as typed, spaces
                    // included.
                    val failure = onSignIn(email.trim(), password)
                    busy = false
                    // An ApiException shows its own message. Any other throwable, such as a
                    // timeout, or an ApiException without a message, shows the fixed connection
                    // text. null, meaning success, clears the error.
                    error = failure?.let {
                        (it as? ApiException)?.message ?: "ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید و دوباره تلاش کنید."
                    }
                }
            },
            enabled = !busy,
            modifier = ButtonWidth,
        ) { Text(if (busy) "در حال ورود…" else "ورود") }
    }
}

@Composable
private fun OwnerShell(viewModel: OwnerViewModel, onSignOut: () -> Unit) {
    // The State object itself is kept and handed to the navigation graph, which is built once and
    // then reused.
    val stateDelegate = viewModel.state.collectAsState()
    val state by stateDelegate
    val navController = rememberNavController()
    // Keyed on the view model, so it runs once each time the shell enters composition, such as
    // after each sign-in, and not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.loadBootstrap() }
    // Stays null until the bootstrap arrives, and that null is what hides both the bottom bar and
    // the navigation host.
    val enabledModules = state.bootstrap?.enabledModules?.toSet()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = BarberSpacing.Lg, vertical = BarberSpacing.Xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    state.bootstrap?.shop?.name ?: "مدیریت آرایشگاه",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onSignOut) { Text("خروج") }
            }
        },
        bottomBar = {
            if (enabledModules != null) {
                NavigationBar {
                    ownerTabs.filter { it.isAvailable(enabledModules) }.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Popping back to home before each tab keeps the back stack at
                                    // home plus at most one tab. launchSingleTop stops a repeat
                                    // tap on the current tab from stacking a copy.
                                    popUpTo("home")
                                    launchSingleTop = true
                                }
                            },
                            icon = {},
                            label = { Text(tab.label) },
                            modifier = Modifier.testTag("tab_${tab.route}"),
                        )
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Retry replays the view model's last request, whichever screen made it.
            StatusArea(state, onRetry = viewModel::retryLastRequest)
            if (enabledModules != null) OwnerNavHost(navController, enabledModules, viewModel, stateDelegate)
        }
    }
}

/** Loading, the last failure with its retry, and what the last write changed. */
@Composable
private fun StatusArea(state: OwnerUiState, onRetry: () -> Unit) {
    // The error card and the feedback card are independent, so both can show at once.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    state.error?.let { error ->
        Card(
            Modifier.fillMaxWidth().padding(horizontal = BarberSpacing.Md, vertical = BarberSpacing.Xs),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) {
            Column(Modifier.padding(BarberSpacing.Md)) {
                Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                TextButton(onClick = onRetry) { Text("تلاش دوباره") }
            }
        }
    }
    state.feedback?.let { feedback ->
        val colors = BarberSemanticColors.Light.getValue("success")
        Card(
            Modifier.fillMaxWidth().padding(horizontal = BarberSpacing.Md, vertical = BarberSpacing.Xs),
            colors = CardDefaults.cardColors(containerColor = colors.background, contentColor = colors.foreground),
        ) {
            Column(Modifier.padding(BarberSpacing.Md)) {
                Text(feedback.changed, fontWeight = FontWeight.Bold)
                feedback.next?.let { Text(it) }
            }
        }
    }
}

@Composable
private fun OwnerNavHost(
    navController: NavHostController,
    enabledModules: Set<String>,
    viewModel: OwnerViewModel,
    stateDelegate: State<OwnerUiState>,
) {
    // The graph is rebuilt only when the controller, the module set or the view model changes.
    // Screens still see fresh state because their lambdas read stateDelegate.value when they
    // compose, not a value captured at build time. A new module set, for example after a fresh
    // bootstrap, produces a new graph.
    val graph = remember(navController, enabledModules, viewModel) {
        val queue = QueueContent(enabledModules, viewModel, stateDelegate)
        val customers = CustomersContent(enabledModules, viewModel, stateDelegate)
        val checkout = CheckoutRouteContent(enabledModules, viewModel, stateDelegate)
        val more = MoreRouteContent(enabledModules, navController)
        navController.createGraph(startDestination = "home") {
            // home is both the start destination and the popUpTo target of the tab bar, so it must
            // stay in the graph.
            composable("home") { HomeScreen(stateDelegate.value, viewModel, onOpen = { navController.navigate(it) }) }
            composable("queue") { with(queue) { invoke(it) } }
            composable("customers") { with(customers) { invoke(it) } }
            composable("checkout") { with(checkout) { invoke(it) } }
            composable("more") { with(more) { invoke(it) } }
            // Module routes are registered even when their module is disabled, so navigating to
            // one never fails; the check happens when the route is shown.
            moduleRoute("appointments", "نوبت‌ها", enabledModules) { AppointmentsScreen(stateDelegate.value, viewModel) }
            moduleRoute("booking", "رزرو مستقیم", enabledModules) { BookingScreen(stateDelegate.value, viewModel) }
            // The walk-in screen receives one small wrapper per action around the view model,
            // rather than the view model itself.
            moduleRoute("walk_in", "دریافت حضوری", enabledModules) {
                WalkInSalesScreen(
                    stateDelegate.value,
                    WalkInLoadSales(viewModel),
                    WalkInLoadMore(viewModel),
                    WalkInCreateSale(viewModel),
                    WalkInRetryRequest(viewModel),
                    WalkInClearReceipt(viewModel),
                )
            }
            moduleRoute("expenses", "هزینه‌ها", enabledModules) { ExpensesScreen(stateDelegate.value, viewModel) }
            moduleRoute("reports", "گزارش‌ها", enabledModules) { ReportsScreen(stateDelegate.value, viewModel) }
            moduleRoute("assistant", "دستیار", enabledModules) { AssistantScreen(stateDelegate.value, viewModel) }
        }
    }
    NavHost(navController, graph)
}

/**
 * enabledModules is the set captured when the graph was built, and the graph is rebuilt whenever
 * that set changes. For example, opening "reports" while it is absent from the set renders
 * ModuleUnavailableScreen with that route's title.
 */
private fun NavGraphBuilder.moduleRoute(
    route: String,
    title: String,
    enabledModules: Set<String>,
    content: @Composable () -> Unit,
) = composable(route) { if (route in enabledModules) content() else ModuleUnavailableScreen(title) }

@Composable
fun MoreScreen(enabledModules: Set<String>, onNavigate: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BarberSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm),
    ) {
        Text("بخش‌های دیگر", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        secondaryModuleLinks.filter { it.isAvailable(enabledModules) }.forEach { link ->
            OutlinedButton(
                onClick = { onNavigate(link.route) },
                modifier = ButtonWidth,
            ) { Text(link.label) }
        }
    }
}

@Composable
fun ModuleUnavailableScreen(title: String) {
    Column(Modifier.fillMaxSize().padding(BarberSpacing.Xl), verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("این بخش برای آرایشگاه شما فعال نیست.")
    }
}
