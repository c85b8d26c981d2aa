package com.telrotro.app.repository

/**
 * Registered in repositoryModule; nothing in this version of the app calls it.
 */
class ApplicationsRepository
