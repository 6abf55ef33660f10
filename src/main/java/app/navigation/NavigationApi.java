/*
 * Declares the asynchronous operations of a code-navigation service: navigation, declaration,
 * implementation and super-method lookups, hierarchies, usages, references and reading file text.
 * Each method follows the Kotlin coroutine convention of taking a Continuation and returning
 * Object, so a result can come back directly or later through the continuation. The header-source
 * and inactive-region operations have default bodies that forward to static helpers returning
 * fixed empty responses.
 */
package app.navigation;

import com.altatix.client.request.HeaderSourceRequest;
import com.altatix.client.request.HierarchyExpandRequest;
import com.altatix.client.request.HierarchyRequest;
import com.altatix.client.request.InactiveRegionsRequest;
import com.altatix.client.request.NavigationRequest;
import com.altatix.client.response.FileTextResponse;
import com.altatix.client.response.HeaderSourceResponse;
import com.altatix.client.response.HierarchyResponse;
import com.altatix.client.response.InactiveRegionsResponse;
import com.altatix.client.response.NavigationResponse;
import com.altatix.client.response.UsagesResponse;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

public interface NavigationApi {
    /**
     * Navigation, declaration, implementation, super-method, usage and reference lookups all take
     * the same NavigationRequest and differ only in operation and response type.
     */
    Object navigate(NavigationRequest navigationRequest, Continuation<? super NavigationResponse> continuation);

    Object findDeclaration(NavigationRequest navigationRequest, Continuation<? super NavigationResponse> continuation);

    Object findImplementations(NavigationRequest navigationRequest, Continuation<? super NavigationResponse> continuation);

    Object findSuperMethods(NavigationRequest navigationRequest, Continuation<? super NavigationResponse> continuation);

    Object getHierarchy(HierarchyRequest hierarchyRequest, Continuation<? super HierarchyResponse> continuation);

    /**
     * Takes its own request type, unlike getHierarchy, yet returns the same HierarchyResponse
     * type.
     */
    Object expandHierarchy(HierarchyExpandRequest hierarchyExpandRequest, Continuation<? super HierarchyResponse> continuation);

    Object findUsages(NavigationRequest navigationRequest, Continuation<? super UsagesResponse> continuation);

    Object findReferences(NavigationRequest navigationRequest, Continuation<? super UsagesResponse> continuation);

    /**
     * Takes a plain path string rather than a request object.
     */
    Object readFileText(String path, Continuation<? super FileTextResponse> continuation);

    default Object getHeaderSource(HeaderSourceRequest headerSourceRequest, Continuation<? super HeaderSourceResponse> continuation) {
        // Keeping the default in a static helper lets an overriding implementation still call it
        // directly.
        return NavigationApi.defaultHeaderSource(this, headerSourceRequest, continuation);
    }

    // Default implementation: an empty header source response.
    static Object defaultHeaderSource(NavigationApi api, HeaderSourceRequest headerSourceRequest, Continuation<? super HeaderSourceResponse> continuation) {
        // The response is returned at once without touching the continuation, and both of its
        // fields are null.
        return new HeaderSourceResponse(null, null);
    }

    default Object getInactiveRegions(InactiveRegionsRequest inactiveRegionsRequest, Continuation<? super InactiveRegionsResponse> continuation) {
        return NavigationApi.defaultInactiveRegions(this, inactiveRegionsRequest, continuation);
    }

    // Default implementation: no inactive regions.
    static Object defaultInactiveRegions(NavigationApi api, InactiveRegionsRequest inactiveRegionsRequest, Continuation<? super InactiveRegionsResponse> continuation) {
        // The request is ignored; the list is Kotlin's empty list and the second field is null.
        return new InactiveRegionsResponse(CollectionsKt.emptyList(), null);
    }
}
