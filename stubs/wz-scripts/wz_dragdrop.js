/*
 * Stand-in for wz_dragdrop.js (Walter Zorn's JavaScript drag and drop library), which no package
 * registry serves: only what the gateway's floorplan pages use. SET_DHTML and ADD_DHTML make the
 * named elements draggable with the mouse, and dd.elements[name] holds each one with its page
 * position (x, y), moveTo, hide, show and setDraggable.
 *
 * Flags follow an element's name ("floorplan"+SCALABLE+NO_DRAG) or stand alone in SET_DHTML,
 * where they apply to every element:
 *   CURSOR_MOVE  the mouse shows the move cursor over a draggable element
 *   TRANSPARENT  an element is half transparent while it is dragged
 *   SCALABLE     the element is resized, keeping its proportions, by dragging with Shift held
 *   RESET_Z      a dropped element goes back to its own z-index instead of staying on top
 *   NO_DRAG      the element is not dragged (it may still be scaled)
 */
var CURSOR_MOVE = '|cursor', TRANSPARENT = '|transparent', SCALABLE = '|scalable',
	RESET_Z = '|resetz', NO_DRAG = '|nodrag';

var dd = { elements: {}, flags: '', z: 1000, obj: null };

/** One element under drag and drop, named by its id. */
function DDObj(name, flags) {
	var self = this;
	this.name = name;
	this.div = document.getElementById(name);
	this.flags = dd.flags + flags;
	this.draggable = this.flags.indexOf(NO_DRAG) < 0;
	this.scalable = this.flags.indexOf(SCALABLE) >= 0;
	this.visible = true;
	this.defz = this.div.style.zIndex;
	this.setCursor();
	this.div.ondragstart = function () { return false; };
	this.div.addEventListener('mousedown', function (e) { self.grab(e); });
}

DDObj.prototype = {
	/** The page position of the element's top left corner. */
	get x() { return this.div.getBoundingClientRect().left + window.pageXOffset; },
	get y() { return this.div.getBoundingClientRect().top + window.pageYOffset; },

	moveTo: function (x, y) {
		if (isNaN(x) || isNaN(y)) return;
		var st = window.getComputedStyle(this.div);
		if (st.position == 'static') this.div.style.position = 'relative';
		this.div.style.left = ((parseFloat(st.left) || 0) + x - this.x) + 'px';
		this.div.style.top = ((parseFloat(st.top) || 0) + y - this.y) + 'px';
	},
	hide: function () {
		this.visible = false;
		this.div.style.visibility = 'hidden';
	},
	show: function () {
		this.visible = true;
		this.div.style.visibility = 'visible';
	},
	setDraggable: function (d) {
		this.draggable = d;
		this.setCursor();
	},
	setCursor: function () {
		this.div.style.cursor = (this.draggable && this.flags.indexOf(CURSOR_MOVE) >= 0) ? 'move' : '';
	},

	grab: function (e) {
		var scale = e.shiftKey && this.scalable;
		if (e.button != 0 || !(scale || this.draggable)) return;
		e.preventDefault();
		var box = this.div.getElementsByTagName('img')[0] || this.div;
		dd.obj = { o: this, scale: scale, mx: e.pageX, my: e.pageY, x: this.x, y: this.y,
			w: box.offsetWidth, h: box.offsetHeight };
		this.div.style.zIndex = ++dd.z;
		if (!scale && this.flags.indexOf(TRANSPARENT) >= 0) this.div.style.opacity = 0.6;
	},
	drag: function (g, e) {
		var dx = e.pageX - g.mx, dy = e.pageY - g.my;
		if (!g.scale) {
			this.moveTo(g.x + dx, g.y + dy);
			return;
		}
		var w = Math.max(8, g.w + dx), h = Math.round(w * g.h / g.w);
		this.div.style.width = w + 'px';
		this.div.style.height = h + 'px';
		var imgs = this.div.getElementsByTagName('img');
		for (var i = 0; i < imgs.length; i++) {
			imgs[i].style.width = w + 'px';
			imgs[i].style.height = h + 'px';
		}
	},
	drop: function () {
		this.div.style.opacity = '';
		if (this.flags.indexOf(RESET_Z) >= 0) this.div.style.zIndex = this.defz;
	}
};

document.addEventListener('mousemove', function (e) {
	if (dd.obj) dd.obj.o.drag(dd.obj, e);
});
document.addEventListener('mouseup', function () {
	if (dd.obj) dd.obj.o.drop();
	dd.obj = null;
});

/** Adds the elements named, each with its flags, to dd.elements. */
function ADD_DHTML() {
	for (var i = 0; i < arguments.length; i++) {
		var parts = String(arguments[i]).split('|');
		var name = parts.shift();
		if (name == '') dd.flags += '|' + parts.join('|');
		else if (document.getElementById(name)) dd.elements[name] = new DDObj(name, parts.length ? '|' + parts.join('|') : '');
	}
}

/** Like ADD_DHTML; flags given alone apply to all elements, also those added later. */
function SET_DHTML() {
	ADD_DHTML.apply(null, arguments);
}
