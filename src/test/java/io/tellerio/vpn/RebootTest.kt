/*
 * Checks the boot receiver under Robolectric. With always-connect saved, a boot broadcast
 * schedules exactly one JobScheduler job for BootService, and running that service's work brings
 * the tunnel up to the stored server. With it not saved, nothing is scheduled. setUp signs in
 * against Host's account server and stores the list's second server as the connected one. It then
 * calls App.repo.reset(), so the connect test shows that the server survives that reset.
 */
package io.tellerio.vpn

import android.app.job.JobScheduler
import android.content.Intent
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.BootService
import io.tellerio.vpn.providers.OnReboot
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 17: always connect after a reboot. */
@RunWith(RobolectricTestRunner::class)
class RebootTest {
    private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
    /**
     * A getter rather than a stored list, so each read asks the scheduler again and sees jobs
     * scheduled after construction.
     */
    private val jobs get() = Host.app.getSystemService(JobScheduler::class.java).allPendingJobs

    @Before
    fun setUp() {
        Host.prepare()
        signIn("pat@mail.example", "secret123")
        App.repo.setConnectedServer(AppServer.serverlist().blockingFirst().serverList[1])
        App.repo.reset()
    }

    @Test
    fun bootRestartsTheStoredServersTunnelWhenAlwaysConnectIsOn() {
        Preferences.saveAlwaysConnected(true)
        OnReboot().onReceive(Host.app, boot)
        assertEquals(BootService::class.java.name, jobs.single().service.className)

        val service = Robolectric.setupService(BootService::class.java)
        // onHandleWork is not reachable from the test, so it is made accessible and invoked by
        // reflection with the boot intent, standing in for the scheduler running the job.
        BootService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, boot)
        // Lets main-looper work posted while connecting run before the state is checked.
        Host.idleFor(10)
        assertTrue(OVpnManager.getInstance().isConnected())
        // Frankfurt is expected as the name of serverList[1], the server stored in setUp.
        assertEquals("Frankfurt", OVpnManager.getInstance().server!!.serverName)
    }

    @Test
    fun bootDoesNothingWhenAlwaysConnectIsOff() {
        OnReboot().onReceive(Host.app, boot)
        assertTrue(jobs.isEmpty())
    }
}
