/*
 * Embeds a bitmap as cover art in an audio file's tag using jaudiotagger. The bitmap is compressed
 * to JPEG at quality 90 and written to a temporary file, and an Artwork is built from that file.
 * Any existing cover art is removed before the new image is added, and the file at filePath is
 * written back. Every exception goes to silentFail, and no caller is notified.
 */
package com.galtario.iblib.cache.tasks;

import android.graphics.Bitmap;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class SaveArtworkTask extends AsyncExecutor {

	private Long trackId;
	private String filePath;
	private Bitmap resource;

	public SaveArtworkTask(Bitmap resource, String filePath, Long trackId) {
		this.resource = resource;
		this.filePath = filePath;
		this.trackId = trackId;
	}

	@Override
	public void doInBackground() {
		super.doInBackground();

		ByteBuffer bytesFromMediaCover = ByteBuffer.allocate(resource.getByteCount());
		resource.copyPixelsToBuffer(bytesFromMediaCover);
		bytesFromMediaCover.rewind();

		try {

			AudioFile aFile = AudioFileIO.read(new File(filePath));
			Tag aTag = aFile.getTagOrCreateAndSetDefault();

			// Writing Artwork
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writing the bitmap to the output stream
			resource.compress (Bitmap.CompressFormat.JPEG, 90, baos);

			// createTempFile requires a prefix of at least three characters, so a short track id
			// throws and goes to silentFail.
			File f = File.createTempFile( trackId.toString(), ".jpg" );
			FileOutputStream fos = new FileOutputStream( f );
			fos.write(baos.toByteArray());
			fos.close();

			// deleteOnExit is a fallback. The file is deleted right after the Artwork is built
			// from it.
			f.deleteOnExit();

			baos.close();

			Artwork artwork = ArtworkFactory.createArtworkFromFile(f);
			f.delete();
			artwork.setPictureType(3);

			// Clearing the old field first leaves the new image as the only cover art.
			if( aTag.hasField(FieldKey.COVER_ART) ) {
				aTag.deleteArtworkField();
			}

			aTag.addField(artwork);
			aTag.setField(artwork);

			aFile.setTag(aTag);
			AudioFileIO.write(aFile);

		} catch( Exception ex ) {
			Application.log().silentFail(ex);
		}

	}

}
