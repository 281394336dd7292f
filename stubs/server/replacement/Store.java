/*
 * Holds the imitation server's state and answers each endpoint by name in handle, which is
 * synchronized like the other public methods that read or change state, so that requests from the
 * server's thread pool and direct calls from tests share one state. Users, deals, comments,
 * contact requests, letters and saved heads take ids from one counter, nextId. A second counter,
 * seq, orders deals and agreed contacts newest first. The constructor reads the reference rows
 * from data.txt once. Most replies are maps built by ok or error. Long lists go through page,
 * fifteen rows at a time, and json turns a reply into text.
 */
package replacement;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 替代服务器的数据和各接口的处理（契约见 ../shared/API.md）。
 * <p>
 * 用户、供求、评论、人脉请求和人脉、私信、位置、上传的头像和邀请都保存在内存中，每个回复都由之前收到的请求算出；
 * 只读的参考数据（地区、行业、旺铺商家、版本记录、海报、安装包）来自旁边的 data.txt。
 */
public class Store {

	static final int PAGE_SIZE = 15;

	/** 用户资料中可由 Deal_updateUser 修改的字段：请求参数名 → 字段名 */
	private static final String[][] USER_PARAMS = { { "user.name", "name" }, { "user.department", "department" },
			{ "user.duties", "duties" }, { "user.intro", "intro" }, { "user.userMainProduct", "userMainProduct" },
			{ "user.userCompanyName", "userCompanyName" }, { "user.mobile", "mobile" }, { "user.email", "email" },
			{ "user.qq", "qq" }, { "user.msn", "msn" }, { "user.tel", "tel" }, { "user.fax", "fax" },
			{ "user.divisionPr.id", "divisionPrId" }, { "user.divisionC.id", "divisionCId" },
			{ "user.userCompanyAddress", "userCompanyAddress" },
			{ "user.userCompanyIndustry.id", "userCompanyIndustryId" }, { "user.nature", "nature" },
			{ "user.userHeadPath", "userHeadPath" } };

	static class User {
		int id;
		String username, password, gender;
		/** 姓名和 USER_PARAMS 中的资料字段 */
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String latitude = "", longitude = "";
	}

	static class Deal {
		int id, userId, commentCount, praise;
		String supply = "", demand = "", recruit = "", updateDate;
		long seq;
	}

	static class Comment {
		int id, dealId, userId;
		String content, createDate;
	}

	/** 人脉请求：ownUserId 向 userId 发出，同意后双方互为人脉 */
	static class Circle {
		int id, userId, ownUserId;
		boolean agreed;
		String createDate;
		long seq;
	}

	static class Letter {
		int id, fromId, toId;
		String letter, createDate;
		boolean read;
	}

	private final List<User> users = new ArrayList<User>();
	private final List<Deal> deals = new ArrayList<Deal>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Letter> letters = new ArrayList<Letter>();
	private final List<String[]> invitations = new ArrayList<String[]>();
	private int nextId = 1;
	private long seq = 0;

	// 参考数据
	private final List<String[]> divisions = new ArrayList<String[]>();
	private final List<String[]> industries = new ArrayList<String[]>();
	private final List<String[]> companies = new ArrayList<String[]>();
	private final Map<String, String[]> versions = new LinkedHashMap<String, String[]>();
	private final Map<String, String> posters = new LinkedHashMap<String, String>();
	private String directoryPoster = "";
	/** 服务器上可取的文件：路径 → 内容（参考文件和上传的头像） */
	public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

	/**
	 * 读入 data.txt 中的参考数据
	 */
	public Store() throws Exception {
		InputStream in = Store.class.getResourceAsStream("data.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] cols = line.split("\t");
			String[] rest = new String[cols.length - 1];
			System.arraycopy(cols, 1, rest, 0, rest.length);
			switch (cols[0]) {
			case "division":
				divisions.add(rest);
				break;
			case "industry":
				industries.add(rest);
				break;
			case "company":
				companies.add(rest);
				break;
			case "version":
				versions.put(rest[0], rest);
				break;
			case "poster":
				posters.put(rest[0], rest[1]);
				break;
			case "directoryPoster":
				directoryPoster = rest[0];
				break;
			case "file":
				files.put(rest[0], readAll(Store.class.getResourceAsStream(rest[1])));
				break;
			default:
				throw new IllegalArgumentException("data.txt: " + line);
			}
		}
		reader.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/** 版本记录的版本号（测试用来模拟新版本） */
	public synchronized void setVersion(String id, String version) {
		versions.get(id)[1] = version;
	}

	/** 已保存的完善资料邀请（邀请人编号, 被邀请人编号） */
	public synchronized List<String[]> getInvitations() {
		return new ArrayList<String[]>(invitations);
	}

	/** 保存上传的头像，返回其路径 */
	public synchronized String saveHead(String fileName, byte[] data) {
		String path = "/uploadHead/" + (nextId++) + "_" + fileName.replaceAll("[^A-Za-z0-9_.]", "");
		files.put(path, data);
		return path;
	}

	/**
	 * 处理一个接口
	 * @param key 接口名（config.properties 中的键）
	 * @param p 请求参数
	 * @return 回复：字符串原样返回，其它转成JSON
	 */
	public synchronized Object handle(String key, Map<String, String> p) {
		switch (key) {
		case "Deal_userLogin":
			return login(p);
		case "User_save":
			return register(p);
		case "Deal_findDeal":
			return findDeal(p);
		case "Deal_saveOrUpdate":
			return saveOrUpdate(p);
		case "Deal_findDealCommentByDeal":
			return findCommentByDeal(p);
		case "Deal_saveDealComment":
			return saveComment(p);
		case "Deal_findDealCommentByUser":
			return findCommentByUser(p);
		case "Deal_findUser":
			return findUser(p);
		case "Deal_updateUser":
			return updateUser(p);
		case "Deal_updateUserLatLon":
			return updateLatLon(p);
		case "Deal_findUserLatLon":
			return findLatLon(p);
		case "Deal_findUserByNew":
			return findUserByNew(p);
		case "Deal_findUserByNearby":
			return findUserByNearby(p);
		case "Deal_saveCircleByRequest":
			return saveCircleRequest(p);
		case "Deal_findCircleByExist":
			return findCircleExist(p);
		case "Deal_findCircleByRequest":
			return findCircleRequests(p);
		case "Deal_saveCircleByAgreed":
			return answerCircleRequest(p, true);
		case "Deal_saveCircleByDelete":
			return answerCircleRequest(p, false);
		case "Deal_findAllCircle":
			return findAllCircle(p);
		case "Deal_findCircleByCategory":
			return findCircleByCategory(p);
		case "Deal_findCircleByIndustry":
			return findCircleByIndustry(p);
		case "Deal_findCircleByUser":
			return findCircleByUser(p);
		case "Deal_findCirclePlaza":
			return findCirclePlaza(p);
		case "Deal_saveDealSystemByPerfect":
			return saveInvitation(p);
		case "Deal_findDealLetterBox":
			return findLetterBox(p);
		case "Deal_findDealLetter":
			return findLetters(p);
		case "Deal_saveDealLetter":
			return saveLetter(p);
		case "Division_getParentList":
			return children(divisions, "0");
		case "Division_getChildrenList":
			return children(divisions, p.get("parentId"));
		case "Deal_findIndustryParentList":
			return children(industries, "0");
		case "Deal_findIndustryChildrenList":
			return children(industries, p.get("parentId"));
		case "Version_findVersionById":
			return findVersion(p);
		case "get_category_id_mobile":
			return map("floorPoster", posters.containsKey(p.get("categoryId")) ? posters.get(p.get("categoryId")) : "");
		case "CompanyBusiness_findPosterByKeyword":
			return ok(map("path", directoryPoster));
		case "CompanyBusiness_findCompanyByKeyword":
			return findCompany(p);
		default:
			return error("未知的接口：" + key);
		}
	}

	// ---------------------------------------------------------------- 用户

	private Object login(Map<String, String> p) {
		User user = findByUsername(p.get("user.username"));
		if (user == null || !user.password.equals(p.get("user.password"))) {
			return error("用户名或密码错误");
		}
		return ok(account(user));
	}

	/** 注册成功时直接返回用户（没有 status），失败时返回一句文字 */
	private Object register(Map<String, String> p) {
		String username = value(p, "username");
		if (username.isEmpty() || value(p, "password").isEmpty() || value(p, "name").isEmpty()) {
			return "请填写用户名、密码和姓名";
		}
		if (findByUsername(username) != null) {
			return "用户名已被注册";
		}
		if (!p.get("password").equals(p.get("confirmPassword"))) {
			return "两次输入的密码不一致";
		}
		User user = new User();
		user.id = nextId++;
		user.username = username;
		user.password = p.get("password");
		user.gender = "0".equals(p.get("gender")) ? "0" : "1";
		user.fields.put("name", p.get("name"));
		users.add(user);
		return account(user);
	}

	private Map<String, Object> account(User user) {
		return map("id", str(user.id), "username", user.username, "gender", user.gender, "name", field(user, "name"));
	}

	private Object findUser(Map<String, String> p) {
		User user = user(p.get("user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		Deal deal = dealOf(user.id);
		Map<String, Object> row = account(user);
		for (String name : new String[] { "userHeadPath", "department", "duties", "intro" }) {
			row.put(name, field(user, name));
		}
		row.put("supply", deal == null ? "" : deal.supply);
		row.put("demand", deal == null ? "" : deal.demand);
		row.put("recruit", deal == null ? "" : deal.recruit);
		row.put("userCompanyName", field(user, "userCompanyName"));
		row.put("divisionPrId", field(user, "divisionPrId"));
		row.put("divisionCId", field(user, "divisionCId"));
		row.put("divisionPrName", refName(divisions, field(user, "divisionPrId")));
		row.put("divisionCName", refName(divisions, field(user, "divisionCId")));
		row.put("userCompanyAddress", field(user, "userCompanyAddress"));
		row.put("userCompanyIndustryId", field(user, "userCompanyIndustryId"));
		row.put("userCompanyIndustryName", refName(industries, field(user, "userCompanyIndustryId")));
		for (String name : new String[] { "nature", "userMainProduct", "mobile", "email", "qq", "msn", "tel", "fax" }) {
			row.put(name, field(user, name));
		}
		return ok(row);
	}

	private Object updateUser(Map<String, String> p) {
		User user = user(p.get("user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		Map<String, String> changes = new LinkedHashMap<String, String>();
		for (String[] param : USER_PARAMS) {
			if (p.containsKey(param[0])) {
				changes.put(param[1], p.get(param[0]));
			}
		}
		if (changes.containsKey("name") && changes.get("name").trim().isEmpty()) {
			return error("姓名不能为空");
		}
		if (changes.containsKey("divisionCId") && !isChild(divisions, changes.get("divisionCId"), changes.get("divisionPrId"))) {
			return error("请选择省市");
		}
		if (changes.containsKey("userCompanyIndustryId") && refName(industries, changes.get("userCompanyIndustryId")).isEmpty()) {
			return error("请选择行业");
		}
		user.fields.putAll(changes);
		return ok("");
	}

	private Object updateLatLon(Map<String, String> p) {
		User user = user(p.get("user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		try {
			Double.parseDouble(p.get("user.latitude"));
			Double.parseDouble(p.get("user.longitude"));
		} catch (Exception e) {
			return error("位置不正确");
		}
		user.latitude = p.get("user.latitude");
		user.longitude = p.get("user.longitude");
		return ok("");
	}

	private Object findLatLon(Map<String, String> p) {
		User user = user(p.get("user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		return ok(map("latitude", user.latitude, "longitude", user.longitude));
	}

	/** 除自己以外的用户，最新注册的在前 */
	private Object findUserByNew(Map<String, String> p) {
		User me = user(p.get("user.id"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = users.size() - 1; i >= 0; i--) {
			if (users.get(i) != me) {
				rows.add(stranger(users.get(i), me));
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	/** 除自己以外、保存的位置在 [latitude,qq]×[longitude,msn] 之内的用户 */
	private Object findUserByNearby(Map<String, String> p) {
		User me = user(p.get("user.id"));
		double lat1, lon1, lat2, lon2;
		try {
			lat1 = Double.parseDouble(p.get("user.latitude"));
			lon1 = Double.parseDouble(p.get("user.longitude"));
			lat2 = Double.parseDouble(p.get("user.qq"));
			lon2 = Double.parseDouble(p.get("user.msn"));
		} catch (Exception e) {
			return error("位置不正确");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = users.size() - 1; i >= 0; i--) {
			User u = users.get(i);
			if (u == me || u.latitude.isEmpty()) {
				continue;
			}
			double lat = Double.parseDouble(u.latitude);
			double lon = Double.parseDouble(u.longitude);
			if (lat >= lat1 && lat <= lat2 && lon >= lon1 && lon <= lon2) {
				rows.add(stranger(u, me));
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private Map<String, Object> stranger(User u, User me) {
		Map<String, Object> row = map("id", str(u.id), "name", field(u, "name"));
		row.putAll(person(u));
		row.remove("userId");
		row.remove("userName");
		row.put("isMyFriend", me == null ? "false" : isContact(me.id, u.id) ? "true" : pending(me.id, u.id) ? "no" : "false");
		return row;
	}

	private Object saveInvitation(Map<String, String> p) {
		User user = user(p.get("comment.user.id"));
		User own = user(p.get("comment.ownUser.id"));
		if (user == null || own == null) {
			return error("用户不存在");
		}
		if (user == own) {
			return error("不能邀请自己");
		}
		invitations.add(new String[] { str(own.id), str(user.id) });
		return ok("");
	}

	// ---------------------------------------------------------------- 供求和评论

	/** 有内容的供求，最近更新的在前 */
	private Object findDeal(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Deal deal : dealsByUpdate()) {
			rows.add(dealRow(deal));
		}
		return ok(page(rows, p.get("pageNow")));
	}

	/** 新建或更新用户的供求，空的一项保持原样 */
	private Object saveOrUpdate(Map<String, String> p) {
		User user = user(p.get("deal.user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		Deal deal = dealOf(user.id);
		if (deal == null) {
			deal = new Deal();
			deal.id = nextId++;
			deal.userId = user.id;
			deals.add(deal);
		}
		if (!value(p, "deal.supply").isEmpty()) {
			deal.supply = p.get("deal.supply");
		}
		if (!value(p, "deal.demand").isEmpty()) {
			deal.demand = p.get("deal.demand");
		}
		if (!value(p, "deal.recruit").isEmpty()) {
			deal.recruit = p.get("deal.recruit");
		}
		deal.updateDate = now();
		deal.seq = ++seq;
		return ok("");
	}

	private Object findCommentByDeal(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment comment = comments.get(i);
			if (str(comment.dealId).equals(p.get("deal.id"))) {
				Map<String, Object> row = map("id", str(comment.id), "content", comment.content, "createDate", comment.createDate);
				row.putAll(person(user(str(comment.userId))));
				rows.add(row);
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private Object saveComment(Map<String, String> p) {
		Deal deal = null;
		for (Deal d : deals) {
			if (str(d.id).equals(p.get("deal.id"))) {
				deal = d;
			}
		}
		User user = user(p.get("comment.ownUser.id"));
		if (deal == null || user == null) {
			return error("供求信息不存在");
		}
		if (value(p, "comment.content").trim().isEmpty()) {
			return error("评论内容不能为空");
		}
		Comment comment = new Comment();
		comment.id = nextId++;
		comment.dealId = deal.id;
		comment.userId = user.id;
		comment.content = p.get("comment.content");
		comment.createDate = now();
		comments.add(comment);
		deal.commentCount++;
		return ok("");
	}

	/** 别人对我的供求的评论，最新的在前 */
	private Object findCommentByUser(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		User me = user(p.get("user.id"));
		Deal deal = me == null ? null : dealOf(me.id);
		for (int i = comments.size() - 1; deal != null && i >= 0; i--) {
			Comment comment = comments.get(i);
			if (comment.dealId == deal.id && comment.userId != me.id) {
				Map<String, Object> row = dealRow(deal);
				User author = user(str(comment.userId));
				row.put("userIdComment", str(author.id));
				row.put("userNameComment", field(author, "name"));
				row.put("userHeadPathComment", field(author, "userHeadPath"));
				row.put("contentComment", comment.content);
				row.put("createDateComment", comment.createDate);
				rows.add(row);
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private Map<String, Object> dealRow(Deal deal) {
		Map<String, Object> row = map("id", str(deal.id), "supply", deal.supply, "demand", deal.demand, "recruit",
				deal.recruit, "updateDate", deal.updateDate, "praise", str(deal.praise), "commentCount",
				str(deal.commentCount));
		row.putAll(person(user(str(deal.userId))));
		return row;
	}

	private List<Deal> dealsByUpdate() {
		List<Deal> list = new ArrayList<Deal>();
		for (Deal deal : deals) {
			if (!(deal.supply + deal.demand + deal.recruit).isEmpty()) {
				list.add(deal);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(b.seq, a.seq));
		return list;
	}

	// ---------------------------------------------------------------- 人脉

	private Object saveCircleRequest(Map<String, String> p) {
		User user = user(p.get("circle.user.id"));
		User own = user(p.get("circle.ownUser.id"));
		if (user == null || own == null) {
			return error("用户不存在");
		}
		if (user == own) {
			return error("不能添加自己为商业人脉");
		}
		if (isContact(user.id, own.id)) {
			return error("对方已经是您的商业人脉");
		}
		if (pending(user.id, own.id)) {
			return error("已经发送过请求，请等待对方确认");
		}
		Circle circle = new Circle();
		circle.id = nextId++;
		circle.userId = user.id;
		circle.ownUserId = own.id;
		circle.createDate = now();
		circle.seq = ++seq;
		circles.add(circle);
		return ok("");
	}

	private Object findCircleExist(Map<String, String> p) {
		User user = user(p.get("circle.user.id"));
		User own = user(p.get("circle.ownUser.id"));
		if (user != null && own != null && (isContact(user.id, own.id) || pending(user.id, own.id))) {
			return ok("");
		}
		return error("不是商业人脉");
	}

	/** 等待我确认的请求 */
	private Object findCircleRequests(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = circles.size() - 1; i >= 0; i--) {
			Circle circle = circles.get(i);
			if (!circle.agreed && str(circle.userId).equals(p.get("circle.user.id"))) {
				Map<String, Object> row = map("id", str(circle.id), "createDate", circle.createDate);
				row.putAll(person(user(str(circle.ownUserId))));
				rows.add(row);
			}
		}
		return ok(rows);
	}

	private Object answerCircleRequest(Map<String, String> p, boolean agree) {
		for (Circle circle : circles) {
			if (str(circle.id).equals(p.get("circle.id")) && !circle.agreed) {
				if (agree) {
					circle.agreed = true;
					circle.createDate = now();
					circle.seq = ++seq;
				} else {
					circles.remove(circle);
				}
				return ok("");
			}
		}
		return error("请求不存在");
	}

	private Object findAllCircle(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (User contact : contacts(user(p.get("user.id")))) {
			rows.add(person(contact));
		}
		return ok(rows);
	}

	/** 我的人脉按行业计数（按行业的顺序），没有填写行业的计入最后编号为0的“其他” */
	private Object findCircleByCategory(Map<String, String> p) {
		List<User> contacts = contacts(user(p.get("user.id")));
		List<String[]> groups = new ArrayList<String[]>(industries);
		groups.add(new String[] { "0", "", "其他" });
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String[] group : groups) {
			int count = 0;
			for (User contact : contacts) {
				count += industryOf(contact).equals(group[0]) ? 1 : 0;
			}
			if (count > 0) {
				rows.add(map("id", group[0], "name", group[2], "count", str(count)));
			}
		}
		return ok(rows);
	}

	/** 用户的行业编号，没有填写时为"0" */
	private String industryOf(User user) {
		String id = field(user, "userCompanyIndustryId");
		return refName(industries, id).isEmpty() ? "0" : id;
	}

	private Object findCircleByIndustry(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String industryId = value(p, "user.userCompanyIndustry.id");
		for (User contact : contacts(user(p.get("user.id")))) {
			if (industryOf(contact).equals(industryId)) {
				rows.add(person(contact));
			}
		}
		return ok(rows);
	}

	/** 所看用户（user.id）的人脉；circle.id 是我 */
	private Object findCircleByUser(Map<String, String> p) {
		User owner = user(p.get("user.id"));
		if (owner == null) {
			return error("用户不存在");
		}
		User me = user(p.get("circle.id"));
		List<User> list = contacts(owner);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (User contact : list) {
			Map<String, Object> row = person(contact);
			Deal deal = dealOf(contact.id);
			row.put("isFriend", isFriend(me, contact));
			row.put("supply", deal == null ? "" : deal.supply);
			row.put("demand", deal == null ? "" : deal.demand);
			row.put("recruit", deal == null ? "" : deal.recruit);
			row.put("ownName", field(owner, "name"));
			row.put("count", str(list.size()));
			rows.add(row);
		}
		return ok(page(rows, p.get("pageNow")));
	}

	/** 有人脉的用户，最近添加人脉的在前，child 为其人脉（最新的在前） */
	private Object findCirclePlaza(Map<String, String> p) {
		User me = user(p.get("user.id"));
		List<User> owners = new ArrayList<User>();
		List<Circle> agreed = new ArrayList<Circle>();
		for (Circle circle : circles) {
			if (circle.agreed) {
				agreed.add(circle);
			}
		}
		Collections.sort(agreed, (a, b) -> Long.compare(b.seq, a.seq));
		for (Circle circle : agreed) {
			for (int id : new int[] { circle.ownUserId, circle.userId }) {
				User u = user(str(id));
				if (!owners.contains(u)) {
					owners.add(u);
				}
			}
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (User owner : owners) {
			Map<String, Object> row = plazaPerson(owner, me);
			List<Map<String, Object>> child = new ArrayList<Map<String, Object>>();
			for (User contact : contacts(owner)) {
				child.add(plazaPerson(contact, me));
			}
			row.put("child", child);
			rows.add(row);
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private Map<String, Object> plazaPerson(User u, User me) {
		return map("id", str(u.id), "name", field(u, "name"), "userHeadPath", field(u, "userHeadPath"), "department",
				field(u, "department"), "duties", field(u, "duties"), "userCompanyName", field(u, "userCompanyName"),
				"isFriend", isFriend(me, u));
	}

	/** 是我的人脉或是我自己时为"true" */
	private String isFriend(User me, User u) {
		return me != null && (me == u || isContact(me.id, u.id)) ? "true" : "false";
	}

	private boolean isContact(int a, int b) {
		for (Circle circle : circles) {
			if (circle.agreed && between(circle, a, b)) {
				return true;
			}
		}
		return false;
	}

	private boolean pending(int a, int b) {
		for (Circle circle : circles) {
			if (!circle.agreed && between(circle, a, b)) {
				return true;
			}
		}
		return false;
	}

	private boolean between(Circle circle, int a, int b) {
		return (circle.userId == a && circle.ownUserId == b) || (circle.userId == b && circle.ownUserId == a);
	}

	/** 用户的人脉，最近添加的在前 */
	private List<User> contacts(User user) {
		List<Circle> agreed = new ArrayList<Circle>();
		for (Circle circle : circles) {
			if (user != null && circle.agreed && (circle.userId == user.id || circle.ownUserId == user.id)) {
				agreed.add(circle);
			}
		}
		Collections.sort(agreed, (a, b) -> Long.compare(b.seq, a.seq));
		List<User> list = new ArrayList<User>();
		for (Circle circle : agreed) {
			list.add(user(str(circle.userId == user.id ? circle.ownUserId : circle.userId)));
		}
		return list;
	}

	// ---------------------------------------------------------------- 私信

	/** 我的会话，最近有私信的在前 */
	private Object findLetterBox(Map<String, String> p) {
		User me = user(p.get("user.id"));
		Map<Integer, Map<String, Object>> boxes = new LinkedHashMap<Integer, Map<String, Object>>();
		for (int i = letters.size() - 1; me != null && i >= 0; i--) {
			Letter letter = letters.get(i);
			if (letter.fromId != me.id && letter.toId != me.id) {
				continue;
			}
			int other = letter.fromId == me.id ? letter.toId : letter.fromId;
			Map<String, Object> box = boxes.get(other);
			if (box == null) {
				User u = user(str(other));
				box = map("id", str(Math.min(me.id, other) * 100000 + Math.max(me.id, other)), "userId", str(other),
						"userName", field(u, "name"), "userHeadPath", field(u, "userHeadPath"), "newLetter",
						letter.letter, "letterCount", "0", "noReadCount", "0", "updateDate", letter.createDate);
				boxes.put(other, box);
			}
			box.put("letterCount", str(Integer.parseInt((String) box.get("letterCount")) + 1));
			if (letter.toId == me.id && !letter.read) {
				box.put("noReadCount", str(Integer.parseInt((String) box.get("noReadCount")) + 1));
			}
		}
		return ok(page(new ArrayList<Map<String, Object>>(boxes.values()), p.get("pageNow")));
	}

	/** 两人之间的私信，最新的在前；发给我的标为已读 */
	private Object findLetters(Map<String, String> p) {
		User me = user(p.get("box.ownUser.id"));
		User other = user(p.get("box.user.id"));
		if (me == null || other == null) {
			return error("用户不存在");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = letters.size() - 1; i >= 0; i--) {
			Letter letter = letters.get(i);
			if ((letter.fromId == me.id && letter.toId == other.id) || (letter.fromId == other.id && letter.toId == me.id)) {
				rows.add(letterRow(letter));
				if (letter.toId == me.id) {
					letter.read = true;
				}
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private Object saveLetter(Map<String, String> p) {
		User me = user(p.get("box.ownUser.id"));
		User other = user(p.get("box.user.id"));
		if (me == null || other == null) {
			return error("用户不存在");
		}
		if (me == other) {
			return error("不能给自己发私信");
		}
		if (value(p, "letter.letter").trim().isEmpty()) {
			return error("请输入消息内容");
		}
		Letter letter = new Letter();
		letter.id = nextId++;
		letter.fromId = me.id;
		letter.toId = other.id;
		letter.letter = p.get("letter.letter");
		letter.createDate = now();
		letters.add(letter);
		return ok(letterRow(letter));
	}

	private Map<String, Object> letterRow(Letter letter) {
		User from = user(str(letter.fromId));
		return map("id", str(letter.id), "letter", letter.letter, "userId", str(from.id), "userName", field(from, "name"),
				"userHeadPath", field(from, "userHeadPath"), "createDate", letter.createDate);
	}

	// ---------------------------------------------------------------- 参考数据

	/** 上级编号为 parentId 的地区或行业（裸数组） */
	private Object children(List<String[]> refs, String parentId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String[] ref : refs) {
			if (ref[1].equals(parentId)) {
				rows.add(map("id", ref[0], "name", ref[2], "level", "0".equals(ref[1]) ? "1" : "2"));
			}
		}
		return rows;
	}

	private Object findVersion(Map<String, String> p) {
		String[] version = versions.get(p.get("version.id"));
		if (version == null) {
			return error("版本不存在");
		}
		return map("version", version[1], "url", version[2]);
	}

	/** 旺铺商家：按类目（空为全部）和名称中的文字查找 */
	private Object findCompany(Map<String, String> p) {
		String keyword = value(p, "companyUser.keyword");
		String name = value(p, "companyUser.name");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String[] c : companies) {
			if ((keyword.isEmpty() || c[1].equals(keyword)) && c[2].contains(name)) {
				rows.add(map("id", c[0], "keyword", c[1], "name", c[2], "url", c[3], "address", c[4], "about", c[5]));
			}
		}
		return ok(page(rows, p.get("pageNow")));
	}

	private String refName(List<String[]> refs, String id) {
		for (String[] ref : refs) {
			if (ref[0].equals(id)) {
				return ref[2];
			}
		}
		return "";
	}

	private boolean isChild(List<String[]> refs, String id, String parentId) {
		for (String[] ref : refs) {
			if (ref[0].equals(id) && ref[1].equals(parentId)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- 工具

	/**
	 * 分页：请求中的 pageNow 为已取得的页数，返回下一页，每行带上本页页码和总页数
	 */
	static List<Map<String, Object>> page(List<Map<String, Object>> rows, String pageNow) {
		int page;
		try {
			page = Integer.parseInt(pageNow) + 1;
		} catch (Exception e) {
			page = 1;
		}
		int pageCount = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
		for (Map<String, Object> row : result) {
			row.put("pageNow", str(page));
			row.put("pageCount", str(pageCount));
		}
		return result;
	}

	/** 各列表共用的用户信息 */
	private Map<String, Object> person(User u) {
		String address = refName(divisions, field(u, "divisionPrId")) + refName(divisions, field(u, "divisionCId"));
		return map("userId", str(u.id), "userName", field(u, "name"), "userHeadPath", field(u, "userHeadPath"),
				"userAddress", address, "department", field(u, "department"), "duties", field(u, "duties"),
				"userCompanyName", field(u, "userCompanyName"), "userCompanyIndustryName",
				refName(industries, field(u, "userCompanyIndustryId")));
	}

	private User user(String id) {
		for (User u : users) {
			if (str(u.id).equals(id)) {
				return u;
			}
		}
		return null;
	}

	private User findByUsername(String username) {
		for (User u : users) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	private Deal dealOf(int userId) {
		for (Deal deal : deals) {
			if (deal.userId == userId) {
				return deal;
			}
		}
		return null;
	}

	private static String field(User u, String name) {
		String value = u.fields.get(name);
		return value == null ? "" : value;
	}

	private static String value(Map<String, String> p, String name) {
		String value = p.get(name);
		return value == null ? "" : value;
	}

	private static String str(int i) {
		return String.valueOf(i);
	}

	private String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	static Map<String, Object> ok(Object msg) {
		return map("status", "Success", "msg", msg);
	}

	static Map<String, Object> error(String text) {
		return map("status", "Error", "error", text);
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * 转成JSON文本（Map、List、字符串）
	 */
	@SuppressWarnings("unchecked")
	public static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			sb.append('{');
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			for (Object item : (List<Object>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : String.valueOf(value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}
}
