package xyz.weldero.kakeibo.di

import android.content.Context
import androidx.room.Room
import com.google.firebase.firestore.FirebaseFirestore
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import xyz.weldero.kakeibo.data.database.AppDatabase
import xyz.weldero.kakeibo.data.database.ExpenseDao
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.AuthRepository
import xyz.weldero.kakeibo.data.repository.AuthRepositoryImplementation
import xyz.weldero.kakeibo.data.repository.ChartRepository
import xyz.weldero.kakeibo.data.repository.ExpenseRepository
import xyz.weldero.kakeibo.data.repository.ExpenseRepositoryImplementation
import xyz.weldero.kakeibo.data.repository.SettingsRepository
import xyz.weldero.kakeibo.data.repository.SettingsRepositoryImplementation
import xyz.weldero.kakeibo.ui.auth.AuthViewModel
import xyz.weldero.kakeibo.ui.chart.ChartViewModel
import xyz.weldero.kakeibo.ui.expense.add.AddExpenseViewModel
import xyz.weldero.kakeibo.ui.expense.edit.EditExpenseViewModel
import xyz.weldero.kakeibo.ui.expense.home.HomeViewModel
import xyz.weldero.kakeibo.ui.session.SessionViewModel
import xyz.weldero.kakeibo.ui.settings.ProfileViewModel
import xyz.weldero.kakeibo.ui.settings.SettingsViewModel
import xyz.weldero.kakeibo.worker.RealtimeSyncManager
import xyz.weldero.kakeibo.worker.ReminderScheduler

/**
 * Koin creates singles lazily on first request, so declaration order does not matter here; for
 * example, AuthRepository asks for FirestoreService and UserPreferences, which are declared
 * further down.
 */
val appModule = module {
    /**
     * ## Database
     *
     * These definitions provide the database-related dependencies for the application.
     */

    //Single instance of [AppDatabase]
    single {
        // Only the 2→3 migration is registered and no destructive fallback is set, so a stored
        // database at any other older version has no upgrade path and Room fails when opening it.
        // Renaming "expense_database" would leave existing data in the old file and start an empty
        // one.
        Room.databaseBuilder(
            androidContext(),
            AppDatabase::class.java,
            "expense_database"
        )
            .addMigrations(AppDatabase.MIGRATION_2_3)
            .build()
    }

    //Single instance of [ReminderScheduler]
    single { ReminderScheduler(get()) }

    //Single instance of [ExpenseDao]
    single {
        // The DAO comes from the single AppDatabase, so the expense, chart and settings
        // repositories all use one database instance.
        get<AppDatabase>().expenseDao()
    }

    /**
     * ## Repositories
     *
     * These definitions provide the repository-related dependencies for the application.
     */

    //Single instance of [ExpenseRepository]
    single<ExpenseRepository> {
        // androidContext() and get<Context>() below both resolve to the Context given to Koin at
        // startup.
        ExpenseRepositoryImplementation(get<ExpenseDao>(), androidContext())
    }

    //Single instance of [FirebaseFirestore]
    single { FirebaseFirestore.getInstance() }

    //Single instance of [AuthRepository]
    single<AuthRepository> {
        // FirestoreService is a single, so this repository, RealtimeSyncManager and the ViewModels
        // all share one instance.
        AuthRepositoryImplementation(get<FirestoreService>(), get<UserPreferences>())
    }

    //Single instance of [ChartRepository]
    single { ChartRepository(get<ExpenseDao>()) }

    //Single instance of [UserPreferences]
    single { UserPreferences(get<Context>()) }

    //Single instance of [FirestoreService]
    single { FirestoreService() }

    //Single instance of [SettingsRepository]
    single<SettingsRepository> {
        // This uses the same ExpenseDao singleton as the expense and chart repositories.
        SettingsRepositoryImplementation(get<UserPreferences>(), get<ExpenseDao>(), get<Context>(), get<AppDatabase>())
    }

    //Single instance of [RealtimeSyncManager]
    single { RealtimeSyncManager(get<ExpenseRepository>(), get<FirestoreService>()) }

    /**
     * ## ViewModels
     *
     * These definitions provide the ViewModel-related dependencies for the application.
     */

    //HomeViewModel provided by Koin
    viewModel { HomeViewModel(get<ExpenseRepository>(), get<UserPreferences>(), get<RealtimeSyncManager>()) }

    //AddExpenseViewModel provided by Koin
    viewModel { AddExpenseViewModel(get<ExpenseRepository>(), get<UserPreferences>()) }

    //EditExpenseViewModel provided by Koin
    viewModel { EditExpenseViewModel(get<ExpenseRepository>()) }

    //ChartViewModel provided by Koin
    viewModel { ChartViewModel(get<ChartRepository>(), get<UserPreferences>()) }

    //SettingsViewModel provided by Koin
    viewModel { SettingsViewModel(get<UserPreferences>(), get<SettingsRepository>(), get<FirestoreService>()) }

    //AuthViewModel provided by Koin
    viewModel { AuthViewModel(get<AuthRepository>()) }

    //SessionViewModel provided by Koin
    viewModel { SessionViewModel(get<UserPreferences>(), get<AuthRepository>(), get<FirestoreService>()) }

    //ProfileViewModel provided by Koin
    viewModel { ProfileViewModel(get<FirestoreService>(), get<UserPreferences>(), get<SettingsRepository>()) }
}
