/*
 * Writes incoming data chunks to a file and lets coroutines wait for the outcome. write sends each
 * chunk into a FileChannel that is opened on the first write. The first call to fail or cancel
 * ends the transfer: it closes the file and wakes every coroutine suspended in awaitReady. A later
 * awaitReady gets the stored outcome at once. The state pair and the waiter list are guarded by
 * this object's lock.
 */
package com.ralralio.utility.http

import app.cronet.ChunkWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

open class FileReceiver( outputFile: File ) : ChunkWriter<File>
{
    private class Output( outputFile: File ) : Closeable
    {
        init
        {
            outputFile.parentFile?.mkdirs()
        }

        val stream = FileOutputStream( outputFile )
        val channel: FileChannel = stream.channel

        override fun close()
        {
            stream.close()
        }
    }

    /**
     * Lazy, so the directories are made and the file opened only on the first write; fail and
     * cancel close it only if it was opened. Output( file ) runs after construction, so file being
     * declared below is fine.
     */
    private val outputLazy = lazy { Output( file ) }
    private val output by outputLazy
    val file = outputFile

    /* 0: pending
       1: completed
       2: canceled */
    protected var state: Pair<Int, Throwable?> = 0 to null
    private val waiters = ArrayList<CancellableContinuation<File>>()

    override fun setTotalBytes( totalBytes: Long ) = Unit
    override fun write( buffer: ByteBuffer )
    {
        output.channel.write( buffer )
    }

    /**
     * Called with null, this is the successful end, and waiters get the file. With an error, the
     * partly written file is deleted and waiters get the exception.
     */
    final override fun fail( e: Throwable? )
    {
        synchronized( this ) {
            if ( state.first == 0 ) {
                state = 1 to e
                if ( outputLazy.isInitialized() )
                    output.close()

                if ( e != null )
                    file.delete()

                // The list is resumed after the lock is released; with state no longer 0,
                // awaitReady adds nothing more to it.
                waiters
            }
            else
                null
        }?.let { run ->
            if ( e != null )
                run.forEach { it.resumeWithException( e ) }
            else
                run.forEach { it.resume( file ) }
        }
    }

    final override fun cancel()
    {
        synchronized( this ) {
            if ( state.first == 0 ) {
                // A cancel keeps whatever was written; only fail with an error deletes the file.
                state = 2 to null

                if ( outputLazy.isInitialized() )
                    output.close()

                waiters
            }
            else
                null
        }?.forEach { it.cancel() }
    }

    final override suspend fun awaitReady() = suspendCancellableCoroutine<File> { continuation ->
        val state = synchronized( this ) {
            if ( state.first == 0 ) {
                waiters.add( continuation )
                null
            }
            else
                state
        }
        state?.let { state ->
            when ( state.first ) {
                1 -> state.second?.let { continuation.resumeWithException( it ) }
                    ?: continuation.resume( file )
                else -> continuation.cancel( state.second )
            }
        }
    }
}
