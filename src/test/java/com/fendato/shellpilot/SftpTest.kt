/*
 * Tests the SFTP panel through the activity and SftpViewModel directly, against the in-process SSH
 * server with or without its SFTP subsystem. scratch lays out a known tree inside the server's
 * folder. model binds a view model to a newly added server, connects, lists that tree and
 * registers its connection to close at test end. Later calls rely on uiState, which the model
 * updates after each job. The tests cover ordering and navigation, text editing with a size limit,
 * upload and download naming, open remote handles, chmod, delete refusals, search, exec-only mode
 * and diagnostics.
 */
package com.fendato.shellpilot

import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.fendato.shellpilot.ui.sftp.SftpViewModel
import com.fendato.shellpilot.ui.sftp.downloadToPublic
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.zip.ZipFile
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The SFTP panel through MainActivity and SftpViewModel on the in-process SSH server (with and without SFTP). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SftpTest : AppTest() {
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Matches in the merged tree, so a row's text and its click action sit on one node.
     */
    private fun nodes(m: SemanticsMatcher) = compose.onAllNodes(m)
    private fun click(m: SemanticsMatcher) {
        waitFor { nodes(m).fetchSemanticsNodes().isNotEmpty() }
        nodes(m).onFirst().performClick()
    }
    private fun see(text: String) =
        waitFor { compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * A clickable node showing [name], which in the panel is a file row or a button.
     */
    private fun row(name: String) = hasText(name) and hasClickAction()

    /** Scratch folder of [srv] with files a.txt, b.txt, notes.txt, the folders empty/ and sub/deep/Needle.log. */
    private fun scratch(srv: TestSshServer): File = srv.dir.toRealPath().toFile().also { d ->
        File(d, "sub/deep").mkdirs(); File(d, "empty").mkdir()
        File(d, "sub/deep/Needle.log").writeText("x")
        // a.txt and b.txt each contain their own name, which the compat test reads back.
        for (n in listOf("a.txt", "b.txt")) File(d, n).writeText(n)
        File(d, "notes.txt").writeText("old")
    }

    /** A view model on its own connection (saved password), listing [dir]. */
    private fun model(srv: TestSshServer, dir: File): SftpViewModel = SftpViewModel(app).also { vm ->
        vm.bind(addServer(srv), -1L)
        // The model first attaches and lists the default folder, then opens [dir].
        runBlocking { vm.attachAndList(); vm.openAndList(dir.path) }
        // mgr may be null if connecting failed; the safe call then closes nothing.
        closeLater(AutoCloseable { vm.mgr?.close() })
    }
    /**
     * Throws when no entry has that name, failing the test at once.
     */
    private fun SftpViewModel.entry(name: String) = uiState.value.entries.first { it.name == name }

    /** Card -> terminal -> Files: the panel lists home (the server's cwd), enters a folder; two selected rows compress. */
    @Test @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun panelListsEntersAndCompressesSelection() {
        val srv = sshServer(); val dir = scratch(srv); val server = addServer(srv)
        // Tapping the server card opens a terminal tab; the Files button appears only after the
        // tab exists.
        launch(); click(row("box"))
        waitFor { app.tabs.value.isNotEmpty() }
        click(hasContentDescription(s(R.string.terminal_files)) and hasClickAction())
        // The server's working folder is the project root, so its pom.xml and stubs are listed.
        see("pom.xml"); see("stubs")
        shot("sftp")
        click(row("stubs"))
        // Entering stubs shows its bin folder and its canonical path.
        see("bin"); see(File("stubs").canonicalPath)
        // Selection: long-press one row, tap another, then Compress and confirm in the dialog.
        val vm = ViewModelProvider(activity!!)["sftp-${server.id}-${app.tabs.value.first().id}", SftpViewModel::class.java]
        runBlocking { vm.openAndList(dir.path) }
        see("a.txt")
        // A long press starts selection; a plain tap then adds b.txt, giving a count of 2.
        nodes(row("a.txt")).onFirst().performTouchInput { longClick() }
        click(row("b.txt"))
        see(s(R.string.sftp_selected_count, 2))
        click(row(s(R.string.sftp_compress)))
        // The second Compress is limited to nodes inside a dialog, so it confirms instead of
        // reopening.
        click(row(s(R.string.sftp_compress)) and hasAnyAncestor(isDialog()))
        // The archive appears on disk first; the model's list is awaited after, and the archive
        // must hold exactly the two selected files.
        waitFor(30_000) { dir.listFiles()!!.any { it.name.endsWith(".zip") } }
        val zip = dir.listFiles()!!.first { it.name.endsWith(".zip") }
        waitFor { vm.uiState.value.entries.any { it.name == zip.name } }
        assertEquals(setOf("a.txt", "b.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
    }

    /** Folders first, enter / up, edit and save, upload and download, delete, chmod, and their refusals. */
    @Test fun fileJobsOnTheModel() {
        val srv = sshServer(); val dir = scratch(srv); val vm = model(srv, dir)
        // Folders come first, then files, each group by name.
        assertEquals(listOf("empty", "sub", "a.txt", "b.txt", "notes.txt"), vm.uiState.value.entries.map { it.name })
        vm.enterDir(vm.entry("sub"))
        waitFor { vm.uiState.value.path == "${dir.path}/sub" && vm.uiState.value.entries.map { it.name } == listOf("deep") }
        vm.goUp()
        waitFor { vm.uiState.value.path == dir.path }
        runBlocking {
            val notes = vm.entry("notes.txt")
            assertEquals("old", vm.readText(notes.path).getOrThrow())
            assertTrue(vm.writeText(notes.path, "new text\n").isSuccess)
            assertEquals("new text\n", File(dir, "notes.txt").readText())
            // A file of 2 MiB plus one byte is too large for readText, which fails.
            File(dir, "big.txt").writeBytes(ByteArray(2 * 1024 * 1024 + 1))
            assertTrue(vm.readText("${dir.path}/big.txt").isFailure)

            val bytes = Random.nextBytes(100_000)
            val local = File(app.cacheDir, "up.bin").apply { writeBytes(bytes) }
            vm.upload(Uri.fromFile(local)).getOrThrow()
            assertArrayEquals(bytes, File(dir, "up.bin").readBytes())
            val saved = mutableListOf<String>()
            // Downloading the same entry twice gives up.bin, then up (1).bin, with the counter
            // before the extension.
            repeat(2) { downloadToPublic(app, vm, vm.entry("up.bin"), { saved += it }, { error(it) }) }
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            assertEquals(listOf(File(downloads, "up.bin").path, File(downloads, "up (1).bin").path), saved)
            assertArrayEquals(bytes, File(saved[0]).readBytes())
            assertEquals(0, srv.openHandles.get()) // reads, writes, the upload and downloads closed their remote files

            // "640" parsed in base 8 is 416, which shows as rw-r-----, and readPermissions returns
            // the same bits.
            vm.chmod(vm.entry("a.txt"), "640".toInt(8)).getOrThrow()
            assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(dir, "a.txt").toPath())))
            assertEquals("640".toInt(8), vm.readPermissions(vm.entry("a.txt")).getOrThrow())

            vm.delete(vm.entry("b.txt")).getOrThrow()
            vm.delete(vm.entry("empty")).getOrThrow()
            // The empty folder can be deleted, but sub, which still holds deep/, cannot.
            assertTrue(vm.delete(vm.entry("sub")).isFailure)
        }
        assertEquals(listOf("sub"), dir.listFiles()!!.filter { it.isDirectory }.map { it.name })
        assertTrue(!File(dir, "b.txt").exists() && "b.txt" !in vm.uiState.value.entries.map { it.name })
    }

    /** Search by name: this folder only finds nothing nested; recursive finds it (any case); clear resets. */
    @Test fun recursiveSearchFindsNestedFile() {
        val srv = sshServer(); val dir = scratch(srv); val vm = model(srv, dir)
        vm.setSearchQuery("needle")
        runBlocking { vm.search().getOrThrow() }
        // The non-recursive search looks only in the current folder, so the nested Needle.log is
        // not found and the result is an empty list.
        assertEquals(emptyList<Any>(), vm.uiState.value.searchResults)
        vm.setSearchRecursive(true)
        runBlocking { vm.search().getOrThrow() }
        // The recursive search finds it although the query is lower case; clearSearch then sets
        // the results back to null.
        assertEquals(listOf("${dir.path}/sub/deep/Needle.log"), vm.uiState.value.searchResults!!.map { it.path })
        vm.clearSearch()
        assertEquals(null, vm.uiState.value.searchResults)
    }

    /** Without the SFTP subsystem listing fails; compat mode lists, reads and writes (in chunks) through exec. */
    @Test fun compatModeWithoutSftpSubsystem() {
        val srv = sshServer(sftp = false); val dir = scratch(srv); val vm = model(srv, dir)
        // Listing fails without the subsystem, which leaves an error in uiState.
        assertNotNull(vm.uiState.value.error)
        // Exec-only mode reconnects, and the wait holds until the model is ready with no error.
        vm.setExecOnly(true)
        waitFor { vm.uiState.value.ready && vm.uiState.value.error == null }
        runBlocking {
            vm.openAndList(dir.path)
            // The exec listing keeps the same order as the SFTP one.
            assertEquals(listOf("empty", "sub", "a.txt", "b.txt", "notes.txt"), vm.uiState.value.entries.map { it.name })
            vm.writeText("${dir.path}/notes.txt", "via exec").getOrThrow()
            assertEquals("via exec", File(dir, "notes.txt").readText())
            assertEquals("a.txt", vm.readText("${dir.path}/a.txt").getOrThrow())
            val bytes = Random.nextBytes(120_000)
            // 120,000 random bytes are written through exec and must arrive byte for byte.
            vm.execWriteBytes("${dir.path}/blob", bytes)
            assertArrayEquals(bytes, File(dir, "blob").readBytes())
        }
    }

    /** Diagnostics: every step passes on a full server; without SFTP the subsystem step fails and listing is skipped. */
    @Test fun diagnosticsReportEachStep() {
        // Each call starts its own server and model, runs diagnostics and waits until they finish,
        // returning each step's name and result.
        fun steps(sftp: Boolean): List<Pair<String, Boolean>> {
            val srv = sshServer(sftp); val vm = model(srv, scratch(srv))
            vm.runDiagnostics()
            waitFor(30_000) { !vm.uiState.value.diagRunning }
            return vm.uiState.value.diagSteps.map { it.name to it.ok }
        }
        // The eight steps in the order diagnostics report them.
        val names = listOf(R.string.sftp_diag_credentials, R.string.sftp_diag_fingerprint, R.string.sftp_diag_connect_auth,
            R.string.sftp_diag_session_channel, R.string.sftp_diag_run_command, R.string.sftp_diag_sftp_subsystem,
            R.string.sftp_diag_list_dir, R.string.sftp_diag_second_conn).map { s(it) }
        assertEquals(names.map { it to true }, steps(true))
        // Without SFTP the list step is absent, the subsystem step fails and every other step
        // passes.
        assertEquals(names.filter { it != s(R.string.sftp_diag_list_dir) }.map { it to (it != s(R.string.sftp_diag_sftp_subsystem)) },
            steps(false))
    }
}
