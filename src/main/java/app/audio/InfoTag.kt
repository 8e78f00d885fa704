/*
 * Labels the source of the text in PipelineEvent.Info messages.
 */
package app.audio

enum class InfoTag { Ffmpeg, Voice, Engine, FileUpload }
