package com.apple.cie.rio.servicetrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents an ordered list of {@link CallPathComponent}s. Each component represents an edge that has been traversed
 * from ingress to egress - or vice versa. Thus, a call path represents the entire, ordered history of where a request
 * has traversed.
 * 
 * <p><strong>Immutable</strong>. This class is strictly immutable (unless part of it's state is externally mutable -
 * see {@link CallPathComponent}).
 * 
 * <p><strong>Parsing</strong>. The {@link #create(String) factory method and constructors}
 * always assume that the string that is used to create this instance is completely legit and does not need
 * to be validated. This allows elements to be accessed in a lazy fashion. Individual elements in the call path deeper
 * in the chain are not parsed until needed to reduce overhead. This makes create very cheap and fast.
 */
@Immutable
public final class CallPath implements Iterable<CallPathComponent> {
    /**
     * The character that separate components. Other classes within this package use it to know what the char is.
     */
    public static final char COMPONENT_SEPARATOR = '/';
    
    /**
     * Shared sentinel ending every parent chain. isRoot compares against it by identity, so no
     * other instance ever counts as root.
     */
    private static final CallPath ROOT_PARENT = new CallPath();
    
    private final CallPath parentCallPath;
    /**
     * The string holds the call path's components which are unique to this call path. This is only set when the parsed
     * components are NOT used. Null otherwise.
     */
    private final String callPathString;
    /**
     * If this is the root parent, then this field is the empty string. Otherwise, it holds the entire serialization of
     * the call path's components. It is cached since we don't want to have to continuously re-create it.
     */
    private final String fullCallPathString;
    /**
     * The contents of this attribute <strong>include the parent's components</strong>! If this component has been
     * parsed, this attribute hold the <strong>complete</strong> list of components - including the parent's components.
     * If the components have not been parsed yet, then this attribute is {@code null} and the serialized version is
     * stored in {@link #callPathString} until the serialized form is parsed.
     */
    private List<CallPathComponent> parsedComponents;
    
    /**
     * Create a call path from the given string. No parsing is done until needed. See class level docs about lazy
     * parsing.
     * 
     * @param callPathString the serialized instance. Never empty string and must contain valid components.
     */
    public static CallPath create(@Nonnull String callPathString) {
        return new CallPath(ROOT_PARENT, callPathString);
    }

    //-------------------------------------------------------------------------------------------------
    // Implementation
    //-------------------------------------------------------------------------------------------------
    
    /**
     * Create the root parent.
     */
    private CallPath() {
        // Self-parent instead of null keeps getParentCallPathComponents from ever seeing null. The
        // eager empty list stops lazy parsing from recursing past the root.
        this.parentCallPath = this;
        this.callPathString = "";
        this.fullCallPathString = "";
        //Setup parsed components eagerly
        this.parsedComponents = Collections.emptyList();
    }
    
    /**
     * Used to create 'truncated' call paths (returned by {@link #getParent()}) from already parsed components.
     */
    private CallPath(@Nonnull CallPath parentCallPath, @Nonnull List<CallPathComponent> parsedComponents) {
        this.parentCallPath = Objects.requireNonNull(parentCallPath);
        
        this.parsedComponents = Collections.unmodifiableList(parsedComponents);
        this.callPathString = null;
        
        // The list already holds the parent's components, so the parent's string is not prefixed.
        this.fullCallPathString = computeFullCallPathString("", parsedComponents);
    }
    
    /**
     * Main constructor. This will store the serialized elements but will not parse them until needed - see class javadoc
     * about lazy parsing. The string may not be {@code null} or empty.
     */
    private CallPath(@Nonnull CallPath parentCallPath, @Nonnull String callPathString) {
        //Strip any leading and trailing separators.
        callPathString = Util.removeFromStartAndEnd(callPathString, COMPONENT_SEPARATOR);
        // Example: parent "a/b" and child "/c/d/" are stripped to "c/d", giving the full string
        // "a/b/c/d". Under the root the full string is just "c/d".
        this.parentCallPath = Objects.requireNonNull(parentCallPath);
        this.callPathString = callPathString;
        this.fullCallPathString = parentCallPath.isRoot() ? callPathString
                : parentCallPath.toString() + COMPONENT_SEPARATOR + callPathString;
    }

    /**
     * @return the ordered list of components that make up this call path.
     */
    @Nonnull
    public List<CallPathComponent> getCallPathComponents() {
        // Components are parsed on first access. The call parses every unparsed ancestor as well.
        lazyParseComponents();
        return parsedComponents;
    }

    /**
     * (NOTE. For use by builder.)
     * 
     * @return the parsed components for this and the components for this and all ancestors. May be null if not parsed.
     *          It is parsed if {@link #getCallPathComponents()} is called.
     */
    @Nullable
    List<CallPathComponent> getCallPathComponentsInternal() {
        // This never triggers parsing, so it returns null until getCallPathComponents has run on
        // this instance.
        return parsedComponents;
    }

    @Nonnull
    private List<CallPathComponent> getParentCallPathComponents() {
        return parentCallPath.getCallPathComponents();
    }
    
    /**
     * Allows you to iterate directly over this call path. This just iterates over the ordered list of {@link CallPathComponent}.
     * @return {@inheritDoc}
     */
    @Nonnull
    @Override
    public Iterator<CallPathComponent> iterator() {
        return getCallPathComponents().iterator();
    }
    
    /**
     * Lazily parses the call path string. See class level docs about lazy parsing.
     */
    private synchronized void lazyParseComponents() {
        // The null check under the lock makes parsing happen once per instance. This instance's
        // own parts are appended after the parent's complete list, giving the full ordered
        // history.
        if(parsedComponents == null) {
            //If components do not exist, then we have a callPathString.
            List<String> parts = Util.split(callPathString, COMPONENT_SEPARATOR);
            
            // The parent is parsed while this monitor is held. Locks are always taken child first,
            // then parent, up to the root.
            List<CallPathComponent> parentComponents = getParentCallPathComponents();
            
            List<CallPathComponent> components = new ArrayList<>(parentComponents.size() + parts.size());
            components.addAll(parentComponents);
            parts.stream().map(CallPathComponent::parse).forEach(components::add);
            parsedComponents = Collections.unmodifiableList(components);
        }
    }
    
    /**
     * Is this the root parent?
     * 
     * @return {@code true} if {@code this} call path is the root/initial/first parent; {@code false} otherwise.
     */
    public boolean isRoot() {
        return this == ROOT_PARENT;
    }
    
    /**
     * Creates a new call path with the components from {@code this} and {@code childCallPathString}.
     * 
     * @param childCallPathString the child components to parse.
     * @return the new call path.
     */
    @Nonnull
    public CallPath withComponent(@Nonnull String childCallPathString) {
        return new CallPath(this, childCallPathString);
    }
    
    /**
     * Create a new call path object that contains all the components in this call path except for the most recent
     * component.
     * 
     * @return the parent call path.
     */
    @Nonnull
    public CallPath getParent() {
        // Both lists are complete histories, so their size difference is what this instance added
        // over its parent. Example: parent "a/b", this adds "c/d": sizes 4 and 2, unique 2, and
        // the result keeps a, b and c.
        List<CallPathComponent> parentComponents = getParentCallPathComponents();
        List<CallPathComponent> myComponents = getCallPathComponents();
        
        int myComponentsSize = myComponents.size();
        int parentComponentsSize = parentComponents.size();
        int myUniqueComponentsSize = myComponentsSize - parentComponentsSize;
        
        // These checks run only when the JVM has assertions enabled (-ea).
        assert myComponentsSize > 0;
        assert parentComponentsSize >= 0;
        assert myUniqueComponentsSize >= 0;
        
        CallPath result;
        // A single component means the parent is the root, however this path was built.
        if(myComponentsSize == 1) {
            //The parent of a single component call path is the root parent
            result = ROOT_PARENT;
        } else if(myUniqueComponentsSize == 1) {
            //No more unique components to remove get back to the original parent.
            result = parentCallPath;
        } else {
            // Copy every component except the last, which is the most recent.
            int newCapacity = myComponentsSize - 1;
            List<CallPathComponent> components = new ArrayList<>(newCapacity);
            
            for(int i = 0; i < newCapacity; i++) {
                //Keep everything but the most recent component.
                components.add(myComponents.get(i));
            }
            result = new CallPath(parentCallPath, components);
        }
        return result;
    }

    @Nonnull
    @Override
    public String toString() {
        return fullCallPathString;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        CallPath that = (CallPath)o;
        // Equality and hash use only the full serialized string. Paths with the same serialization
        // are equal whether built by create or withComponent, parsed or not.
        return fullCallPathString.equals(that.fullCallPathString);
    }

    @Override
    public int hashCode() {
        return fullCallPathString.hashCode();
    }

    @Nonnull
    private static String computeFullCallPathString(@Nonnull String parentCallPathString,
                                                    List<CallPathComponent> components) {
        String fullCallPath;
        if(components.isEmpty()) {
            fullCallPath = parentCallPathString;
        } else {
            //Uses a simple heuristic to avoid a lot of reallocations.
            String firstComponentString = components.get(0).toString();
            int firstComponentStringSize = firstComponentString.length();
            StringBuilder sb = new StringBuilder(
                parentCallPathString.length() + (firstComponentStringSize + 1) * components.size());
            
            // The root's parent string is empty, so no leading separator is written.
            if(parentCallPathString.isEmpty()) {
                sb.append(firstComponentString);
            } else {
                sb.append(parentCallPathString).append(COMPONENT_SEPARATOR).append(firstComponentString);
            }
            for(int i = 1; i < components.size(); i++) {
                sb.append(COMPONENT_SEPARATOR).append(components.get(i).toString());
            }
            
            fullCallPath = sb.toString();
        }
        return fullCallPath;
    }
}
