/*
 * Tests EidInfo, which reads a card's JSON: the fields come from the "info" object and the photo
 * from the base64 "img" string, decoded into a Bitmap. fields joins all eleven getters with "|",
 * so an empty field shows as nothing between two bars.
 */
package com.lorvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EidInfoTest {
    static String fields(EidInfo info) {
        return String.join("|", info.getIdType(), info.getClassify(), info.getName(), info.getSex(), info.getNation(),
                info.getBirthDate(), info.getAddress(), info.getIdnum(), info.getSigningOrganization(),
                info.getBeginTime(), info.getEndTime());
    }

    @Test
    public void readsTheFieldsOfACard() {
        EidInfo info = new EidInfo("{\"info\":{\"idType\":\"01\",\"classify\":\"1\",\"name\":\"N\",\"sex\":\"S\",\"nation\":\"Na\","
                + "\"birthDate\":\"19900101\",\"address\":\"A\",\"idnum\":\"110\",\"signingOrganization\":\"O\","
                + "\"beginTime\":\"20200101\"},\"img\":\"\"}");
        // endTime is not in the JSON and comes back as "", hence the trailing bar; an empty img
        // gives a null photo.
        assertEquals("01|1|N|S|Na|19900101|A|110|O|20200101|", fields(info));
        assertNull(info.getImg());
    }

    @Test
    public void badJsonGivesEmptyFields() {
        EidInfo info = new EidInfo("not json");
        // Text that is not JSON gives "" for every field, eleven empties joined as ten bars, and
        // toString gives "" too.
        assertEquals("||||||||||", fields(info));
        assertEquals("", info.toString());
    }

    @Test
    public void theImageIsTheCardsPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 3 by 2 PNG, base64 encoded into img, comes back as a Bitmap of the same size.
        Bitmap img = new EidInfo("{\"info\":{},\"img\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}").getImg();
        assertEquals(3, img.getWidth());
        assertEquals(2, img.getHeight());
    }
}
