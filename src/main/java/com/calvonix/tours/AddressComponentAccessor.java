/*
 * Reads address fields out of a list of Places address components by matching their type strings.
 * The factory `of` wraps each library AddressComponent in a Component holding name, short name and
 * a copied type list. Every getter then scans that list through findComponent, which returns the
 * first component carrying an exact type. Street lines join street number and route, falling back
 * to the joined sublocality names, and the city prefers postal_town over locality. An instance
 * keeps only the list it was built with and never changes it.
 */
package com.calvonix.tours;

import com.google.android.libraries.places.api.model.AddressComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AddressComponentAccessor {
    /**
     * Searched in order by every getter; the first component with a matching type wins, so the
     * order of the input list decides ties.
     */
    private final List<Component> mComponents;

    public static AddressComponentAccessor of(List<AddressComponent> components) {
        List<Component> accessors = new ArrayList<>();
        for (AddressComponent component : components) {
            accessors.add(new Component(component));
        }

        return new AddressComponentAccessor(accessors);
    }

    /**
     * Arrays.asList keeps the varargs array as a fixed-size backing list.
     */
    public AddressComponentAccessor(Component... components) {
        mComponents = Arrays.asList(components);
    }

    /**
     * Stores the given list as is, without copying it.
     */
    AddressComponentAccessor(List<Component> components) {
        mComponents = components;
    }

    /**
     * Uses the route's short name, e.g. street number "12" and route "Main St" give "12 Main St";
     * without a route it falls back to the sublocalities, which yields "" when there are none.
     */
    public String getAddress() {
        String route = getRoute();
        if (route != null) {
            String streetNumber = getStreetNumber();
            return streetNumber == null ? route : streetNumber + " " + route;
        } else {
            return getSubLocalities();
        }
    }

    /**
     * Same as getAddress but with the route's full name, e.g. "12 Main Street" instead of "12 Main
     * St".
     */
    public String getLongAddress() {
        String route = getLongRoute();
        if (route != null) {
            String streetNumber = getStreetNumber();
            return streetNumber == null ? route : streetNumber + " " + route;
        } else {
            return getSubLocalities();
        }
    }

    /**
     * postal_town takes precedence; if it is absent, locality is used, and "" is returned when
     * neither exists.
     */
    public String getCity() {
        String postalTown = getPostalTown();
        return postalTown == null ? getLocality() : postalTown;
    }

    public String getCountry() {
        Component countryComp = findComponent("country");
        return countryComp == null ? "" : countryComp.getName();
    }

    public String getPostalCode() {
        Component postalCodeComp = findComponent("postal_code");
        return postalCodeComp == null ? "" : postalCodeComp.getName();
    }

    public String getRegion() {
        Component regionComp = findComponent("administrative_area_level_1");
        // getShortName falls back to the full name when the short name is null.
        return regionComp == null ? "" : regionComp.getShortName();
    }

    private String getLocality() {
        Component localityComp = findComponent("locality");
        return localityComp == null ? "" : localityComp.getName();
    }

    private String getPostalTown() {
        Component postalTownComp = findComponent("postal_town");
        // Returns null rather than "" so getCity can tell absence apart and fall through to
        // locality.
        return postalTownComp == null ? null : postalTownComp.getName();
    }

    private String getRoute() {
        Component routeComp = findComponent("route");
        // null signals that there is no route, which makes the address getters switch to
        // sublocalities.
        return routeComp == null ? null : routeComp.getShortName();
    }

    private String getLongRoute() {
        Component routeComponent = findComponent("route");
        return routeComponent == null ? null : routeComponent.getName();
    }

    private String getStreetNumber() {
        Component streetNoComponent = findComponent("street_number");
        return streetNoComponent == null ? null : streetNoComponent.getName();
    }

    // Joins the sublocality names ordered by level, followed by the premise if present.
    private String getSubLocalities() {
        List<Tuple> subLocalities = new ArrayList<>();
        for (Component component : mComponents) {
            // Only the first type with the prefix counts per component; the full type string, e.g.
            // "sublocality_level_2", becomes the sort key.
            String subLevel = component.getPrefixedType("sublocality_level_");
            if (subLevel != null) {
                subLocalities.add(new Tuple(subLevel, component.getName()));
            }
        }

        if (subLocalities.isEmpty()) {
            return "";
        }

        // Sorts by plain string comparison of the type, so "sublocality_level_1" comes before
        // "sublocality_level_2".
        Collections.sort(subLocalities);

        StringBuilder sb = new StringBuilder();
        sb.append(subLocalities.get(0).mName);

        for (int i = 1; i < subLocalities.size(); i++) {
            Tuple tuple = subLocalities.get(i);
            sb.append(" ").append(tuple.mName);
        }

        // The premise is appended after a hyphen, e.g. sublocalities "A" and "B" with premise "5"
        // give "A B-5"; it is never added when there are no sublocalities, since the method has
        // already returned "".
        Component premise = findComponent("premise");
        if (premise != null) {
            sb.append("-").append(premise.getName());
        }

        return sb.toString();
    }

    private Component findComponent(String type) {
        for (Component component : mComponents) {
            if (component.hasType(type)) {
                return component;
            }
        }

        return null;
    }

    /**
     * Pairs a sublocality type with its name; ordering compares only the type, so names never
     * affect the order.
     */
    static class Tuple implements Comparable<Tuple> {
        private final String mType;
        private final String mName;

        private Tuple(String type, String name) {
            mType = type;
            mName = name;
        }

        @Override
        public int compareTo(Tuple o) {
            return mType.compareTo(o.mType);
        }
    }

    public static class Component {
        private final String mName;
        private final String mShortName;
        private final List<String> mTypes;

        private Component(String name, String shortName, List<String> types) {
            mName = name;
            mShortName = shortName;
            // The types are copied into an unmodifiable list, so later changes to the caller's
            // list are not seen here.
            mTypes = Collections.unmodifiableList(new ArrayList<>(types));
        }

        public Component(String name, String shortName, String... types) {
            this(name, shortName, Arrays.asList(types));
        }

        private Component(AddressComponent component) {
            this(component.getName(), component.getShortName(), component.getTypes());
        }

        public String getName() {
            return mName;
        }

        public String getShortName() {
            return mShortName == null ? getName() : mShortName;
        }

        /**
         * Returns the first type that starts with the prefix, or null when none does.
         */
        public String getPrefixedType(String prefix) {
            for (String type : getTypes()) {
                if (type.startsWith(prefix)) {
                    return type;
                }
            }

            return null;
        }

        public List<String> getTypes() {
            return mTypes;
        }

        public boolean hasType(String type) {
            for (String candidate : getTypes()) {
                if (candidate.equals(type)) {
                    return true;
                }
            }

            return false;
        }
    }
}
