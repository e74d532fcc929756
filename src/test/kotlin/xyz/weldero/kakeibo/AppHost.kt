package xyz.weldero.kakeibo

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part, which a device plays elsewhere: starts MyApp and MainActivity under
 * Robolectric (with the stand-ins from stubs/), lets the first screen settle, prints its texts
 * and writes target/screens/start.png. Run with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @After fun tearDown() { stopKoin() }

    @Test fun start() {
        val screen = ScreenDriver.launch()
        screen.waitUntil("first screen") { screen.screenTexts().isNotEmpty() }
        screen.idle(1000)
        screen.screenTexts().forEach { println("screen: $it") }
        println("screenshot: " + screen.screenshot(File("target/screens/start.png")).absolutePath)
        screen.close()
    }
}
