// Stand-in, not production code: the workspace's products of the backend kept in memory:
// list with search and paging {items,total}, read by id, create, update (PATCH) and delete. Every call needs a
// session and the account's own workspaceId.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Products {
    private final StandIn standIn;
    /** Products by id, in creation order. */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();

    Products(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/products", this::list);
        standIn.route("POST", "/api/live/products", req -> save(req, new JSONObject()));
        standIn.route("GET", "/api/live/products/{id}", req -> product(req, req.query("workspaceId")));
        standIn.route("PATCH", "/api/live/products/{id}", req -> save(req, product(req, req.json().optString("workspaceId"))));
        standIn.route("DELETE", "/api/live/products/{id}", this::delete);
    }

    /** The workspace's products, newest first, whose name contains search; page 1.. of pageSize. */
    synchronized JSONObject list(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        String search = req.query("search") == null ? "" : req.query("search").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (workspaceId.equals(p.optString("workspaceId")) && p.optString("name").toLowerCase(Locale.ROOT).contains(search)) found.add(0, p);
        }
        int size = req.query("pageSize") == null ? 30 : Integer.parseInt(req.query("pageSize"));
        int page = req.query("page") == null ? 1 : Integer.parseInt(req.query("page"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) items.put(found.get(i));
        return StandIn.obj("items", items, "total", found.size());
    }

    synchronized String of(String workspaceId) {
        JSONArray items = new JSONArray();
        for (JSONObject p : products.values()) if (workspaceId.equals(p.optString("workspaceId"))) items.put(p);
        return items.toString();
    }

    private synchronized JSONObject product(StandIn.Req req, String workspaceId) {
        Live.workspace(req, workspaceId);
        JSONObject product = products.get(req.param("id"));
        if (product == null || !workspaceId.equals(product.optString("workspaceId"))) {
            throw new StandIn.ApiError(404, "product_not_found", "商品不存在");
        }
        return product;
    }

    /** Creates (into an empty object) or updates a product with the body's fields. */
    private synchronized JSONObject save(StandIn.Req req, JSONObject product) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String name = body.has("name") ? body.optString("name").trim() : product.optString("name");
        if (name.isEmpty()) throw new StandIn.ApiError(400, "INVALID_NAME", "请填写商品名称");
        if (name.length() > 80) throw new StandIn.ApiError(400, "INVALID_NAME", "商品名称不能超过80个字");
        String now = Instant.now().toString();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id") && !key.equals("expectedImageUrls")) product.put(key, body.get(key));
        }
        if (!product.has("id")) {
            product.put("id", "prd_" + StandIn.randomHex(8)).put("workspaceId", workspaceId).put("createdAt", now);
            products.put(product.getString("id"), product);
        }
        return product.put("name", name).put("updatedAt", now);
    }

    private synchronized Object delete(StandIn.Req req) {
        products.remove(product(req, req.query("workspaceId")).optString("id"));
        return StandIn.obj("deleted", true);
    }
}
