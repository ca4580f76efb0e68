/*
 * Hosts the app's navigation graph, toolbar and end-side drawer menu, and reacts to login state
 * and app-wide error events. onCreate runs in a fixed order: it gets the view model, sets the
 * layout, checks Play Services, creates the notification channel, and attaches the LiveData
 * observers. It then sets up navigation, toolbar and menu, starts the network inspector and
 * finally pings through the view model. Login state from the view model locks or unlocks the
 * drawer and triggers the FCM token upload, and analytics user data is passed on to Firebase.
 * Methods marked for the Otto event bus turn error events into messages or a forced logout.
 */
package hu.jalvera.bdk.view.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.facebook.login.LoginManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.otto.Subscribe
import hu.jalvera.bdk.BDKPreferences
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.common.ApiIsUnavailableEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.extension.clearStackToDestination
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.extension.visibleOrGone
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.helpers.NetworkStateInspector
import hu.jalvera.bdk.itemmodel.MenuItemModel
import hu.jalvera.bdk.view.adapters.MenuAdapter
import hu.jalvera.bdk.view.decoration.VerticalSpaceItemDecoration
import hu.jalvera.bdk.viewModel.MainViewModel
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.core.inject

class MainActivity : BaseFragmentActivity() {
	private lateinit var viewModel: MainViewModel
	private lateinit var navHostFragment: NavHostFragment
	private lateinit var navController: NavController
	private lateinit var isUserLoggedInObserver: Observer<Boolean>
	private lateinit var userAnalyticsDataObserver: Observer<Pair<String, String?>?>
	private lateinit var networkStateInspector: NetworkStateInspector
	private val preferences: BDKPreferences by inject()
	private val firebaseAnalytics: FirebaseAnalytics by inject()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

		setContentView(R.layout.activity_main)
		checkGooglePlayServicesAvailability()
		createNotificationChannel()

		// initObservers must run before observe, because observe hands over the lateinit observer
		// fields; swapping them would throw UninitializedPropertyAccessException.
		initObservers()
		observe()
		// navController is lateinit and is read by the logo and menu click handlers set up next,
		// so navigation has to be initialised before them.
		initNavigation()
		initToolbar()
		initMenu()
		initNetworkStateInspector()
		viewModel.ping()
	}

	override fun onDestroy() {
		// Detaches the inspector that initNetworkStateInspector attached to this lifecycle.
		lifecycle.removeObserver(networkStateInspector)
		super.onDestroy()
	}

	override fun onBackPressed() {
		// An open drawer takes the back press first and is only closed, with an analytics event;
		// the default back navigation runs only when the drawer is already closed.
		if (drawerLayout?.isDrawerOpen(GravityCompat.END) == true) {
			firebaseAnalytics.logEvent(EventName.DRAWER_CLOSED_BY_NAVIGATION_BACK)
			drawerLayout?.closeDrawer(GravityCompat.END)
		} else {
			super.onBackPressed()
		}
	}

	private fun initObservers() {
		// When logged in, the drawer button is shown, the drawer is unlocked and the FCM token is
		// sent. When logged out, the button is hidden and the drawer is locked closed so it cannot
		// be swiped open.
		isUserLoggedInObserver = Observer {
			if (it) {
				navigationButton?.visible()
				drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
				checkFCMTokenAndSave()
			} else {
				navigationButton?.gone()
				drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
			}
		}

		// A null pair is ignored; first is used as the analytics user id and second as the email
		// property, which may itself be null.
		userAnalyticsDataObserver = Observer {
			if (it != null) {
				firebaseAnalytics.setUserId(it.first)
				firebaseAnalytics.setUserProperty("email", it.second)
			}
		}
	}

	private fun observe() {
		viewModel.isUserLoggedInLiveData.observe(this, isUserLoggedInObserver)
		viewModel.userAnalyticsDataLiveData.observe(this, userAnalyticsDataObserver)
	}

	private fun initNetworkStateInspector() {
		// Each online or offline state the inspector reports is forwarded to the view model.
		networkStateInspector = NetworkStateInspector(this) {
			viewModel.setOnlineState(it)
		}
		lifecycle.addObserver(networkStateInspector)
	}

	private fun initNavigation() {
		navHostFragment = supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment
		navController = navHostFragment.navController

		// Title display on the action bar is turned off in initToolbar, so this custom title view
		// shows the label of each new destination instead.
		navController.addOnDestinationChangedListener { _, destination, _ -> appBarTitle?.text = destination.label }
	}

	private fun initToolbar() {
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayShowTitleEnabled(false)
		navigationButton?.setOnClickListener {
			drawerLayout?.openDrawer(GravityCompat.END)
			firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.DRAWER_MENU)
		}
		logo?.setOnClickListener {
			navController.clearStackToDestination(R.id.homeFragment)
			firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.APPBAR_LOGO)
		}
	}

	private fun initMenu() {
		menuItems?.addItemDecoration(VerticalSpaceItemDecoration(10.0f))
		menuItems?.run {
			// Menu entries come from the menu_names string array, and their order must match the
			// positions handled in the listener below.
			val adapter = MenuAdapter(resources.getStringArray(R.array.menu_names).map {
				MenuItemModel(it)
			} as ArrayList<MenuItemModel>)

			// popUpTo homeFragment, not inclusive, clears everything above home before navigating,
			// so back from any menu screen returns to home instead of stacking screens. For
			// example, position 2 opens actualitiesFragment with home directly beneath it.
			adapter.onItemSelectedListener = { position, _ ->
				val navOptions = NavOptions.Builder().setPopUpTo(R.id.homeFragment, false).build()
				when (position) {
					0 -> {
						navController.navigate(R.id.typeSelectorFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.REPORT)
					}
					1 -> {
						navController.navigate(R.id.reportItemListFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.MY_REPORTS)
					}
					2 -> {
						navController.navigate(R.id.actualitiesFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.ACTUALITIES)
					}
					3 -> {
						navController.navigate(R.id.themesFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.THEMES)
					}
					4 -> {
						navController.navigate(R.id.guideFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.GUIDE)
					}
					5 -> {
						navController.navigate(R.id.webViewFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.EULA)
					}
					else -> {
						// Every position above 5 falls through to the profile screen.
						navController.navigate(R.id.profileFragment, null, navOptions)
						firebaseAnalytics.logEvent(EventName.DRAWER_MENU_SELECTED, PropertyName.ITEM to PropertyValue.PROFILE)
					}
				}
				drawerLayout?.closeDrawer(GravityCompat.END)
			}
			this.adapter = adapter
		}
	}

	private fun checkGooglePlayServicesAvailability() {
		val googleApiAvailability = GoogleApiAvailability.getInstance()
		val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
		// On any result other than SUCCESS, Play Services is asked to resolve the problem (for
		// example by prompting an install or update); onCreate does not wait for the outcome.
		if (resultCode != ConnectionResult.SUCCESS) {
			googleApiAvailability.makeGooglePlayServicesAvailable(this)
		}
	}

	private fun createNotificationChannel() {
		// Since Android 8.0 the channel has to be created on the client side
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every onCreate. Creating a channel whose id already exists does not create a
			// duplicate.
			val channel = NotificationChannel(getString(R.string.report_channel_id), getString(R.string.report_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
			channel.description = getString(R.string.report_channel_description)
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

			notificationManager.createNotificationChannel(channel)
		}
	}

	private fun checkFCMTokenAndSave() {
		// A token already cached in preferences is sent straight to the view model.
		preferences.FCMToken
				?.let { viewModel.saveFCMToken(it) }
		?: run {
			// With no cached token, one is fetched asynchronously, cached and then saved; only the
			// success path is handled, so a failed fetch saves nothing.
			FirebaseInstanceId.getInstance().instanceId
					.addOnSuccessListener {
						preferences.FCMToken = it.token
						viewModel.saveFCMToken(it.token)
					}
		}
	}

	fun setFullScreen(fullScreen: Boolean) {
		// true hides toolbar and footer and turns the status bar black; false shows them again
		// with the primary dark colour.
		toolbar?.visibleOrGone(!fullScreen)
		footer?.visibleOrGone(!fullScreen)
		window?.statusBarColor = ResourcesCompat.getColor(resources, if (fullScreen) R.color.colorBlack else R.color.colorPrimaryDark, null)
	}

	@Subscribe
	fun onAuthorizationError(event: AuthorizationInformationIsMissingOrInvalidEvent) {
		// Clears stored user data, logs out of Facebook and resets the back stack to the
		// authentication screen so no logged-in screen stays reachable.
		viewModel.clearUserData()
		LoginManager.getInstance().logOut()
		navController.clearStackToDestination(R.id.authenticationFragment)
	}

	@Subscribe
	fun onNetworkError(event: NetworkErrorEvent) {
		// The event's own message is shown when present, otherwise the generic network error text.
		showError(event.message ?: getString(R.string.network_error))
	}

	@Subscribe
	fun onUnknownError(event: UnknownErrorEvent) {
		showError(event.message ?: getString(R.string.unexpected_error))
	}

	@Subscribe
	fun onApiIsUnavailable(event: ApiIsUnavailableEvent) {
		showError(event.message ?: getString(R.string.api_unavailable_error))
	}
}
