/*
 * Holds the player's picture-in-picture flag and its possibly null lifecycle state.
 */
package cloud.ixmerio.sdk

data class IxmeRioPlayerStatus (val isPipMode:Boolean, val playerLifecycle: IxmeRio.PlayerLifecycle?)
