/*
 * Checks how AddressComponentAccessor turns Places address components into address, city, country,
 * postal code and region strings. A small helper builds the components, and each getter is
 * compared with the expected text.
 */
package com.calvonix.tours;

import static org.junit.Assert.assertEquals;

import com.google.android.libraries.places.api.model.AddressComponent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressComponentAccessorTest {
    /**
     * Builds a component from a long name, an optional short name and any number of types.
     */
    private static AddressComponent component(String name, String shortName, String... types) {
        return AddressComponent.builder(name, Arrays.asList(types)).setShortName(shortName).build();
    }

    @Test
    public void readsTheAddressPartsOfPlacesComponents() {
        AddressComponentAccessor accessor = AddressComponentAccessor.of(Arrays.asList(
                component("10", null, "street_number"),
                component("Downing Street", "Downing St", "route"),
                component("Westminster", null, "locality", "political"),
                component("London", null, "postal_town"),
                component("England", "ENG", "administrative_area_level_1"),
                component("United Kingdom", "GB", "country"),
                component("SW1A 2AA", null, "postal_code")));

        // Each address starts with the street number. The short address then uses the route's
        // short name, and the long address uses its long name.
        assertEquals("10 Downing St", accessor.getAddress());
        assertEquals("10 Downing Street", accessor.getLongAddress());
        // The city comes from postal_town here, not from locality. The region is the short name of
        // the level-1 area, and the country is its long name.
        assertEquals("London", accessor.getCity());
        assertEquals("United Kingdom", accessor.getCountry());
        assertEquals("SW1A 2AA", accessor.getPostalCode());
        assertEquals("ENG", accessor.getRegion());
    }

    @Test
    public void withoutARouteTheAddressIsTheSublocalitiesInLevelOrderThenThePremise() {
        AddressComponentAccessor accessor = AddressComponentAccessor.of(Arrays.asList(
                component("Premise 5", null, "premise"),
                component("Chome 2", null, "sublocality_level_2", "sublocality"),
                component("Ward 1", null, "sublocality_level_1", "sublocality"),
                component("Shibuya", null, "locality")));

        // Sublocalities are ordered by level, so level 1 comes first even though it is listed
        // second. They are joined by a space, followed by a hyphen and the premise.
        assertEquals("Ward 1 Chome 2-Premise 5", accessor.getAddress());
        assertEquals("Ward 1 Chome 2-Premise 5", accessor.getLongAddress());
        // With no postal_town, the city is the locality.
        assertEquals("Shibuya", accessor.getCity());
    }

    @Test
    public void aMissingPartIsEmpty() {
        AddressComponentAccessor accessor = AddressComponentAccessor.of(Arrays.asList(
                component("Premise 5", null, "premise")));

        // A premise with no route or sublocality gives an empty address. Every absent part reads
        // as an empty string.
        assertEquals("", accessor.getAddress());
        assertEquals("", accessor.getCity());
        assertEquals("", accessor.getCountry());
        assertEquals("", accessor.getPostalCode());
        assertEquals("", accessor.getRegion());
    }
}
