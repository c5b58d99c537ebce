package handlers

/**
 * Listener slot of the add-device view model.
 */
interface SetupListener
