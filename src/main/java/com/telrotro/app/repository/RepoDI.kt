/*
 * Registers fourteen repositories with Koin as singletons, each built with its no-argument
 * constructor on first request and then shared by every caller that injects it.
 */
package com.telrotro.app.repository

import org.koin.dsl.module

/**
 * This module must be loaded into Koin before any of these types can be injected.
 */
val repositoryModule = module {
    single { AccountsRepository() }
    single { ApplicationsRepository() }
    single { AuthenticationRepository() }
    single { DefaultRepository() }
    single { DevicesRepository() }
    single { GeoBoundariesRepository() }
    single { MachinesRepository() }
    single { MailboxNotificationRepository() }
    single { PhoneNumbersRepository() }
    single { RewardsProgramsRepository() }
    single { RoomsRepository() }
    single { SubscriptionTemplatesRepository() }
    single { UsersRepository() }
    single { VTMsRepository() }
}
