/*
 * Checks the savings label a coins pack builds from its product data.
 */
package com.obnomex.shot.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.obnomex.shot.model.dto.ProductDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyableTest {

    /** A coins pack shows its saving per coin against the reference price, rounded up; none when not cheaper. */
    @Test
    public void savingsAgainstTheReferencePrice() {
        assertEquals("Save 25%", pack(400, 300).getSubDetail());
        // 299 for 400 coins is 0.7475 per coin, a 25.25% saving, rounded up to 26.
        assertEquals("Save 26%", pack(400, 299).getSubDetail());
        assertEquals("", pack(400, 400).getSubDetail());
        assertEquals("", pack(400, 500).getSubDetail());
    }

    private static Buyable pack(int coins, int price) {
        // Gson reads this single-quoted JSON because its fromJson is lenient.
        ProductDto dto = new Gson().fromJson("{'id':'coins_" + coins + "','coins':" + coins + ",'price':" + price + "}",
                ProductDto.class);
        return new Buyable(dto, 1.0f);
    }
}
